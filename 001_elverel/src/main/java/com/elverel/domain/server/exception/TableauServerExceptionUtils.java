/*
 * Translates a status-service StatusException into a ServerStatusInfo. getServerStatusInfo builds
 * the result from five parts: a fixed error code, the error source mapped by convert, the status
 * code looked up by fromGrpcException, the exception's service name, and an auxiliary map that
 * holds the operation name when one is set. The class keeps no mutable state. Its only field is an
 * immutable class-to-code table built once at class load, so the static methods can be called in
 * any order.
 */
package com.elverel.domain.server.exception;

import com.google.common.collect.ImmutableMap;
import com.tableau.microservices.status.service.ErrorSource;
import com.tableau.microservices.status.service.OperationAbortedException;
import com.tableau.microservices.status.service.OperationArgumentInvalidException;
import com.tableau.microservices.status.service.OperationArgumentOutOfRangeException;
import com.tableau.microservices.status.service.OperationCancelledException;
import com.tableau.microservices.status.service.OperationNotImplementedException;
import com.tableau.microservices.status.service.OperationPermissionDeniedException;
import com.tableau.microservices.status.service.OperationPreconditionFailedException;
import com.tableau.microservices.status.service.OperationUnauthenticatedException;
import com.tableau.microservices.status.service.ResourceAlreadyExistsException;
import com.tableau.microservices.status.service.ResourceExhaustedException;
import com.tableau.microservices.status.service.ResourceNotFoundException;
import com.tableau.microservices.status.service.ServiceDataLossException;
import com.tableau.microservices.status.service.ServiceDeadlineExceededException;
import com.tableau.microservices.status.service.ServiceInternalErrorException;
import com.tableau.microservices.status.service.ServiceUnavailableException;
import com.tableau.microservices.status.service.ServiceUnknownErrorException;
import com.tableau.microservices.status.service.StatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TableauServerExceptionUtils
{
	/**
	 * Keyed by exact runtime class, with one entry per exception type. A class missing here,
	 * including a subclass of a listed type, has no entry, and fromGrpcException reports it as
	 * UNKNOWN.
	 */
	private static Map<Class<? extends StatusException>, TableauStatusCode> s_statusExceptionToStatusCodeMap =
			new ImmutableMap.Builder<Class<? extends StatusException>, TableauStatusCode>()
					.put(OperationAbortedException.class, TableauStatusCode.ABORTED)
					.put(OperationArgumentInvalidException.class, TableauStatusCode.INVALID_ARGUMENT)
					.put(OperationArgumentOutOfRangeException.class, TableauStatusCode.OUT_OF_RANGE)
					.put(OperationCancelledException.class, TableauStatusCode.CANCELLED)
					.put(OperationNotImplementedException.class, TableauStatusCode.UNIMPLEMENTED)
					.put(OperationPermissionDeniedException.class, TableauStatusCode.PERMISSION_DENIED)
					.put(OperationPreconditionFailedException.class, TableauStatusCode.FAILED_PRECONDITION)
					.put(OperationUnauthenticatedException.class, TableauStatusCode.UNAUTHENTICATED)
					.put(ResourceAlreadyExistsException.class, TableauStatusCode.ALREADY_EXISTS)
					.put(ResourceExhaustedException.class, TableauStatusCode.RESOURCE_EXHAUSTED)
					.put(ResourceNotFoundException.class, TableauStatusCode.NOT_FOUND)
					.put(ServiceDataLossException.class, TableauStatusCode.DATA_LOSS)
					.put(ServiceDeadlineExceededException.class, TableauStatusCode.DEADLINE_EXCEEDED)
					.put(ServiceInternalErrorException.class, TableauStatusCode.INTERNAL)
					.put(ServiceUnavailableException.class, TableauStatusCode.UNAVAILABLE)
					.put(ServiceUnknownErrorException.class, TableauStatusCode.UNKNOWN)
					.build();

	public static ServerStatusInfo getServerStatusInfo(StatusException statusException)
	{
		// Starts as an empty map, so a null or empty operation name yields a status info with no
		// auxiliary entries rather than a null map.
		Map<String, String> aux = new HashMap<String, String>() {};
		if(StringUtils.isNotEmpty(statusException.getOperationName()))
		{
			// With an operation name such as "publish", the auxiliary map becomes the single entry
			// OperationName=publish. ImmutableMap.of rejects null values, but the isNotEmpty check
			// already rules those out.
			aux = ImmutableMap.of("OperationName", statusException.getOperationName());
		}

		ServerStatusInfo ssi = new ServerStatusInfo(
				new TableauErrorCode(-92317823),
				convert(statusException.getErrorSource()),
				fromGrpcException(statusException),
				statusException.getServiceName(),
				aux) ;
		return ssi;
	}

	public static TableauStatusCode fromGrpcException(StatusException exception)
	{
		// The lookup uses getClass() rather than instanceof, so inheritance is not followed. Any
		// class without its own entry falls through to UNKNOWN.
		if (s_statusExceptionToStatusCodeMap.containsKey(exception.getClass()))
		{
			return s_statusExceptionToStatusCodeMap.get(exception.getClass());
		}

		return TableauStatusCode.UNKNOWN;
	}

	public static TableauErrorSource convert(ErrorSource errorSource) {
		// Switching on a null ErrorSource throws NullPointerException before any case is reached.
		switch (errorSource) {
			case Client:
				return TableauErrorSource.Client;
			case Content:
				return TableauErrorSource.Content;
			case DataSource:
				return TableauErrorSource.DataSource;
			case System:
				return TableauErrorSource.System;
			case Configuration:
				return TableauErrorSource.Configuration;
			// Any ErrorSource constant not listed above maps to NeedsClassification instead of
			// failing.
			default:
				return TableauErrorSource.NeedsClassification;
		}
	}
}
