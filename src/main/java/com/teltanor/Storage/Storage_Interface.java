/*
 * Callbacks through which storage code reports whether file-access permission is held.
 */
package com.teltanor.Storage;

public interface Storage_Interface {
    void on_storage_permission_denied(boolean request_permission);
    void on_storage_permission_granted();
}
