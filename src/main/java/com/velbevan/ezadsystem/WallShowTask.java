/*
 * A ScriptCommandTask that always dispatches show_wall with empty parameters.
 */
package com.velbevan.ezadsystem;

class WallShowTask extends ScriptCommandTask {

    WallShowTask(AdJavaScriptInterface owner) {
        super(owner, "show_wall");
    }
}
