package com.elverel.domain.content;

/**
 * The file of a data source, as downloaded.
 */
public class DatasourceFileData {
}
