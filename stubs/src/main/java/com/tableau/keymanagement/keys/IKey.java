// Stand-in for the outside key-management library: a piece of key material (only passed around).
package com.tableau.keymanagement.keys;

public interface IKey
{
}
