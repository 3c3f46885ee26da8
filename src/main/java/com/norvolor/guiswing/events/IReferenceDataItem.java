/*
 * Read-only reference-data contract whose version helpers cycle within 0 to 255.
 */
package com.norvolor.guiswing.events;

public interface IReferenceDataItem extends IIdentifiable {
    @Override
    long getId();
    long getLastModifiedUserId();
    short getVersion();
    long getTimestamp();

    /**
     * For example, 7 gives 8, while 255 gives 256, which exceeds 0xFF, so the result is 0.
     */
    default short nextVersion() {
        short rtn = (short) (getVersion() + 1);
        return rtn > 0xFF ? (short) 0 : rtn;
    }

    /**
     * For example, 0 gives -1, which is below 0, so the result is 255.
     */
    default short previousVersion() {
        short rtn = (short) (getVersion() - 1);
        return rtn < 0 ? (short) 0xFF : rtn;
    }
}
