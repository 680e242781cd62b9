package com.velbevan.ezadsystem;

import java.util.HashMap;

// a script command of the page, dispatched on the main thread (the JavaScript bridge runs on its own thread)
class ScriptCommandTask implements Runnable {

    final AdJavaScriptInterface owner;
    private final String command;

    ScriptCommandTask(AdJavaScriptInterface owner, String command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        // Every command is dispatched with an empty map; the task carries only the command's name.
        owner.dispatchScriptCommand(command, new HashMap());
    }
}
