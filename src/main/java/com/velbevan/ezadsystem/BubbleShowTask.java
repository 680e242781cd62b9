/*
 * A ScriptCommandTask named show_bubble, the command on which BubbleViewListener shows the bubble.
 */
package com.velbevan.ezadsystem;

class BubbleShowTask extends ScriptCommandTask {

    BubbleShowTask(AdJavaScriptInterface owner) {
        super(owner, "show_bubble");
    }
}
