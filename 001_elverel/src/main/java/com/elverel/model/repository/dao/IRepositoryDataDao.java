package com.elverel.model.repository.dao;

/**
 * Access to the repository_data table; the reads and writes go through IRepositoryService.
 */
public interface IRepositoryDataDao {
}
