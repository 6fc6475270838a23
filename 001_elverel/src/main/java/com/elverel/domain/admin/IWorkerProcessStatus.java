package com.elverel.domain.admin;

/**
 * The state of one worker process.
 */
public interface IWorkerProcessStatus {
}
