/*
 * A Spring repository bean implementing IRepositoryDataDao, with no members.
 */
package com.elverel.model.repository.dao;

import org.springframework.stereotype.Repository;

@Repository
public class RepositoryDataDao implements IRepositoryDataDao {
}
