/*
 * A ScriptCommandTask named cancel_bubble, the command on which BubbleViewListener closes the
 * bubble.
 */
package com.velbevan.ezadsystem;

class BubbleCancelTask extends ScriptCommandTask {

    BubbleCancelTask(AdJavaScriptInterface owner) {
        super(owner, "cancel_bubble");
    }
}
