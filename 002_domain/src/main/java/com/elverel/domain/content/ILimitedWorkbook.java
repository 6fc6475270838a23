package com.elverel.domain.content;

/**
 * The few workbook facts shown next to a view.
 */
public interface ILimitedWorkbook {
}
