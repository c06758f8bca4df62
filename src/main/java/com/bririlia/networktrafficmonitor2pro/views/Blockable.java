/*
 * Lets a view be locked so that it ignores ordinary enable changes.
 */
package com.bririlia.networktrafficmonitor2pro.views;

public interface Blockable {
    public void setBlocked(boolean blocked);
}
