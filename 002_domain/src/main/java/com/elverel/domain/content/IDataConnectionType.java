package com.elverel.domain.content;

/**
 * A kind of data connection (a database class) in use on a site.
 */
public interface IDataConnectionType {
}
