// Stand-in for the com.base utility library's IPublic: a small working replacement written for this project.
package com.base;

/**
 * Marks a class as part of the public API.
 */
public interface IPublic {
}
