/* Stands in for the platform: fired when the platform stops (Beans.shutdown). */
package com.drarotix.events;

public class ShutdownEvent {}
