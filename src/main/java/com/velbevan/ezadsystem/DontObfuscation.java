/*
 * An empty marker annotation, used here on setLogOption.
 */
package com.velbevan.ezadsystem;

public @interface DontObfuscation {}
