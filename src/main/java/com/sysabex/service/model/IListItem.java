/*
 * Marker interface with no methods; Test implements it so it can be handled as a list item.
 */
package com.sysabex.service.model;

public interface IListItem {
}
