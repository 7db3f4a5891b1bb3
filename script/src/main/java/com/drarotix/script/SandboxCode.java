/* Marks sandbox code: the script base class and the classes declared in scripts. */
package com.drarotix.script;

public interface SandboxCode {}
