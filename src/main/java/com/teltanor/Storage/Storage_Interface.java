package com.teltanor.Storage;

public interface Storage_Interface {
    void on_storage_permission_denied(boolean from_activity);
    void on_storage_permission_granted();
}
