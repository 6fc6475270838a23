// Stand-in for the outside tracing client: the client has not been started.
package com.elverel.endeavour.client;

public class EndeavourNotStartedException extends Exception
{
}
