package com.elverel.domain.content;

/**
 * The file of a workbook, as downloaded.
 */
public class WorkbookFileData {
}
