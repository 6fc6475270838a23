package com.elverel.domain.extracts;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.auth.EncryptedAttribute;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An operation to create an extract.
 */
public interface IExtractOperation {
	/**
	 * Status of the extract operation.
	 */
	enum Status {
		/**
		 * The initial state.
		 */
		INITIAL(0),

		/**
		 * Processing state.
		 */
		PENDING(1),

		/**
		 * Job failed.
		 */
		JOB_FAILED(2),

		/**
		 * Job succeeded.
		 */
		JOB_SUCCEEDED(3),

		/**
		 * User canceled the job.
		 */
		CANCELED(4),

		/**
		 * Operation failed.
		 */
		FAILED(5),

		/**
		 * Final state.
		 */
		FINISHED(6);

		/**
		 * Keyed by the stored integer value, not the ordinal. Duplicate values would silently
		 * overwrite earlier entries, so each constant needs its own value.
		 */
		private static final Map<Integer, Status> STATUS_MAP = new HashMap<>();

		static {
			for (Status status : values()) {
				STATUS_MAP.put(status.m_value, status);
			}
		}

		/**
		 * Values run from 0 for INITIAL to 6 for FINISHED. They are what valueOf(int) expects
		 * back, so existing numbers must not change.
		 */
		private final int m_value;

		Status(int value) {
			m_value = value;
		}

		public int getValue() {
			return m_value;
		}

		/**
		 * This overloads Enum.valueOf(String). An unknown value such as 7 throws
		 * InvalidParameterException instead of returning null.
		 */
		public static Status valueOf(int value) {
			Status status = STATUS_MAP.get(value);
			if (status == null) {
				throw new InvalidParameterException();
			}
			return status;
		}
	}

	/**
	 * Gets the id of the stored operation.
	 * @return the id
	 */
	int getId();

	/**
	 * Gets the job id associated with the operation or {@code null} if the operation has not yet been
	 * submitted to background jobs.
	 * @return the job id
	 */
	Integer getJobId();

	/**
	 * Gets the session ID associated with the operation or {@code null} if no session ID was provided
	 * when the operation was created.
	 * @return the session id
	 */
	String getSessionId();

	/**
	 * Gets the workbook id.
	 * @return the workbook id
	 */
	Integer getWorkbookId();

	/**
	 * Gets the operation data.
	 * @return the operation data
	 */
	OperationData getOperationData();

	/**
	 * Gets the document data id.
	 * @return the document data id
	 */
	String getDocumentDataId();

	/**
	 * Gets the owner id.
	 * @return the owner id
	 */
	int getOwnerId();

	/**
	 * Gets the site id.
	 * @return the site id
	 */
	int getSiteId();

	/**
	 * Gets the key used to encrypt the embedded and asset data.
	 * @return the key (may be {@code null} if there is no embedded or asset key)
	 */
	EncryptedAttribute getEmbeddedAndAssetKey();

	/**
	 * Gets the status of the operation.
	 * @return the status
	 */
	Status getStatus();

	/**
	 * Gets the error message set if the status is {@link Status#FAILED}.
	 * @return the error message
	 */
	String getErrorMessage();

	/**
	 * Gets the date this was created.
	 * @return the date this was created
	 */
	Date getCreatedAt();

	/**
	 * Gets the date this was last updated.
	 * @return the date this was last updated
	 */
	Date getUpdatedAt();

	/**
	 * @return the luid of the operation
	 */
	UUID getLuid();
}
