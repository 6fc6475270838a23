package com.elverel.domain.admin;

/**
 * The state of the server's processes, as shown to administrators.
 */
public interface ISystemStatus {
}
