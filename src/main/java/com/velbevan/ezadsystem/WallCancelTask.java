/*
 * A ScriptCommandTask that always dispatches cancel_wall with empty parameters.
 */
package com.velbevan.ezadsystem;

class WallCancelTask extends ScriptCommandTask {

    WallCancelTask(AdJavaScriptInterface owner) {
        super(owner, "cancel_wall");
    }
}
