package palio.modules.wmd;

import html.ValidParameterReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.connectors.ConnectorExtractor;
import palio.connectors.SQLConnector;
import palio.modules.Text;
import palio.modules.Util;
import palio.modules.WMD;
import palio.modules.wmd.exception.FileAlreadyExistException;
import palio.modules.wmd.exception.ModuleQueryException;
import palio.modules.wmd.model.RecordStatus;
import palio.pelements.PSession;

/**
 * This servlet adds uploaded data to the wmd module.
 * 
 * It checks in order the required query parameters, the instance state, the
 * session and the checksum of the query string. Then it reads the file with its
 * length and directory id either from a multipart request or from the request
 * body and headers.
 * 
 * The HTTP message body holds the <code>wmdid</code> of the added entity, or
 * one of the {@link UploadResponseCode} ids if a check or the upload fails.
 */
public class WMDUpload extends HttpServlet {

	private final static String MIME_TYPE = "_mimeType";

	private final static String FILE_NAME = "_fileName";

	/** Incoming File length */
	private final static String FILE_LENGTH = "_length";

	/** Name of the requested instance */
	private final static String INSTANCE = "_Instance";

	private final static String DIR = "_dir";

	/** Session ID for current session instance */
	private final static String SESSION_ID = "_SessionID";

	/** Session Key for current session instance */
	private final static String SESSION_KEY = "_SessionKey";

	private static final int DEFAULT_BUFFER_SIZE = 500 * 1024; // 500 Kb

	/**
	 * Default sql statement for writing binary into
	 * <code>hib_wmd_file.content</code> column
	 */
	private static final String DEFAULT_STATEMENT = "insert into hib_wmd_file"
			+ "(content, mime_type, name, owner, fsize, status, directory, id,"
			+ "create_date, update_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		req.setCharacterEncoding(PalioConfig.getCharset());

		Long responseWmdId = UploadResponseCode.UPLOAD_FAILED.id;

		// checking if necessary query parameters exists
		if (!checkBaseQueryParams(req)) {
			printResponse(resp, UploadResponseCode.BASE_PARAMS.id);
			return;
		}

		// fetching instance
		String instanceName = Text.toHTML(ValidParameterReader.getParameter(
				req, INSTANCE));
		Instance wmdInstance = PalioServer.getInstance(instanceName);

		// checking instance state
		if (!instanceEnabled(wmdInstance, req)) {
			Logger.info(wmdInstance,
					"WMDUpload.doPost): requestes instance not enabled.");
			printResponse(resp, UploadResponseCode.INSTANCE_DISABLED.id);
			return;
		}

		// session check
		Long sessionId;
		try {
			sessionId = Long.valueOf(ValidParameterReader.getParameter(req,
					SESSION_ID));
		} catch (NumberFormatException e) {
			printResponse(resp, UploadResponseCode.BASE_PARAMS.id);
			return;
		}
		String sessionKey = ValidParameterReader.getParameter(req, SESSION_KEY);
		PSession session = (sessionId != null && sessionKey != null ? wmdInstance
				.getSession(sessionId, sessionKey) : null);
		if (session == null) {
			Logger.info(wmdInstance,
					"WMDUpload.doPost): session does not exist or is expired.");
			printResponse(resp, UploadResponseCode.SESSION_EXPIRED.id);
			return;
		}
		// checking checksum parameter
		try {
			Utils.HTTPverifyCheckSum(wmdInstance, req.getQueryString());
		} catch (PalioException e1) {
			Logger.error(wmdInstance,
					"WMDUpload.doPost): " + e1.getMessage(), e1);
			printResponse(resp, UploadResponseCode.CHECKSUM.id);
			return;
		}

		// Temporary variables for retrieving data from request
		String fileLength = null;
		String fileName = null;
		String mimeType = null;
		String dirId = null;
		InputStream fileContent = null;

		/*
		 * If request has multipart form data structure (can contain files with
		 * additional parameters)
		 */
		if (ServletFileUpload.isMultipartContent(req)) {

			try {
				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload();

				// Parse the request
				FileItemIterator iter = upload.getItemIterator(req);
				Boolean fileFound = false;

				while (!fileFound && iter.hasNext()) {
					FileItemStream item = iter.next();

					// item is a form field
					if (item.isFormField() && item.getFieldName() != null) {

						if (item.getFieldName().equals(FILE_LENGTH)
								&& fileLength == null) {
							fileLength = getParameterValue(item);
							continue;

						} else if (item.getFieldName().equals(DIR)
								&& dirId == null) {
							dirId = getParameterValue(item);
							continue;
						}

					} else if (!item.isFormField() && !fileFound) {// item is
																	// the file
						fileName = item.getName();
						mimeType = item.getContentType();
						if (!fileName.isEmpty()) {
							// Process the input stream
							fileContent = item.openStream();
							fileFound = true;
						}
					}
				}

			} catch (FileUploadException e) {
				Logger.error(wmdInstance,
						"WMDUpload.doPost): Error during processing request.",
						e);
				printResponse(resp, UploadResponseCode.ANOTHER_ERROR.id);
				return;
			}
		} else {
			fileContent = req.getInputStream();
			fileLength = req.getHeader(FILE_LENGTH);
			fileName = req.getHeader(FILE_NAME);
			mimeType = req.getHeader(MIME_TYPE);
			dirId = req.getHeader(DIR);
		}

		if (fileLength != null && !fileLength.isEmpty() && fileName != null
				&& !fileName.isEmpty() && mimeType != null
				&& !mimeType.isEmpty() && dirId != null && !dirId.isEmpty()
				&& fileContent != null) {

			try {
				WMD wmdModule = (WMD) wmdInstance.getModule("wmd");
				Connector wmdConnector = wmdInstance.getConnector(wmdModule
						.getConnectorName());

				if (wmdConnector != null) {
					boolean isPostgres = ConnectorUtils
							.isPostgresqlConnector(wmdConnector);
					boolean isOracle = ConnectorUtils
							.isOracleConnector(wmdConnector);

					Long userId = session.getUserID();
					Long wmdUploadDirId = Long.valueOf(dirId);

					if (isPostgres || isOracle) {
						responseWmdId = makeUpload((SQLConnector) wmdConnector,
								wmdInstance, wmdModule, userId, wmdUploadDirId,
								fileLength, fileName, mimeType,
								fileContent);
					} else {
						responseWmdId = makeUploadWithoutStreaming(wmdModule,
								wmdInstance, userId, wmdUploadDirId,
								fileLength, fileName, mimeType,
								fileContent);
					}

				}
			} catch (PalioException e) {
				Logger.error(wmdInstance, "WMDUpload.doPost): "
						+ "Error getting WMD module.", e);
			} finally {
				printResponse(resp, responseWmdId);
			}
		} else {
			// Something of the parameters was null
			Logger.info(wmdInstance,
					"WMDUpload.doPost): "
							+ "Absence of the required parameters.");
			printResponse(resp, UploadResponseCode.FILE_PARAMS.id);
			return;
		}
	}

	/**
	 * Prints to response the id of new wmdEntry
	 * 
	 * @param resp
	 * @param wmdId
	 * @throws IOException
	 */
	private void printResponse(HttpServletResponse resp, Long wmdId)
			throws IOException {
		PrintWriter out = resp.getWriter();
		out.append(wmdId.toString());
		out.flush();
		out.close();
	}

	/**
	 * Reads all parameter stream and returns data in string format.
	 * 
	 * @param fileItemStream
	 *            parameter to read
	 * @return string representation of parameter
	 * @throws IOException
	 */
	private String getParameterValue(FileItemStream fileItemStream)
			throws IOException {
		InputStream stream = fileItemStream.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8];
		int len = 0;
		while (-1 != (len = stream.read(buf))) {
			out.write(buf, 0, len);
		}
		return out.toString();
	}

	/**
	 * Upload file method which does not use Oracle or Postgres specific methods
	 * of streaming contents.<br/>
	 * 
	 * @param wmdModule
	 *            reference to main wmd module
	 * @param requestedInstance
	 *            requested instance
	 * @param ownerId
	 *            ID of owner of file to upload
	 * @param wmdUploadDirId
	 *            ID of direcotry in which file will be added
	 * @param fileLengthParam
	 *            length of uploaded file
	 * @param fileName
	 *            name of uploaded file
	 * @param mimeType
	 *            mime type of uploaded file
	 * @param inputStream
	 *            input stream from which data wil be upload
	 * @return new entry ID in WMD or -1 if error occurs
	 */
	private Long makeUploadWithoutStreaming(WMD wmdModule, Instance requestedInstance, 
			Long ownerId, Long wmdUploadDirId, String fileLengthParam,
			String fileName, String mimeType, InputStream inputStream) {

		Long wmdEntryId = UploadResponseCode.UPLOAD_FAILED.id;

		Long fileLength = Long.parseLong(fileLengthParam);

		fileName = prepareWmdEntryName(wmdModule,requestedInstance, fileName, ownerId, wmdUploadDirId,
				fileLength, mimeType);
		if (fileName == null) {
			return wmdEntryId;
		}

		try {
			Long newWmdEntryId = wmdModule.addFile(fileName, wmdUploadDirId,
					mimeType, fileLength, new byte[] {}, ownerId,
					RecordStatus.INCOMPLETE.name());

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);

			int filePartBufferSize = DEFAULT_BUFFER_SIZE;
			if (filePartBufferSize > fileLength) {
				filePartBufferSize = fileLength.intValue();
			}

			byte[] filePartBuffer = new byte[filePartBufferSize];

			Long bytesToRead = fileLength;
			int read = 0;
			int destPos = 0;
			read = bufferedInputStream.read(filePartBuffer);

			while ((read != -1) && (bytesToRead > 0)) {
				destPos += read;
				bytesToRead -= read;

				if (destPos >= filePartBufferSize || bytesToRead <= 0) {
					if (destPos >= filePartBufferSize) {
						wmdModule.appendFileContent(newWmdEntryId,
								filePartBuffer);
					} else {
						byte[] temp = new byte[destPos];
						System.arraycopy(filePartBuffer, 0, temp, 0, destPos);
						wmdModule.appendFileContent(newWmdEntryId, temp);
					}
					destPos = 0;
				}

				if (bytesToRead > 0) {
					read = bufferedInputStream.read(filePartBuffer, destPos,
							filePartBufferSize - destPos);
				}
			}

			Long uploadSize = wmdModule.getCalculatedFileSize(newWmdEntryId);

			if (bytesToRead <= 0 && fileLength.equals(uploadSize)
					&& wmdModule.setFileStatus(newWmdEntryId, RecordStatus.NORMAL.name())) {
				wmdEntryId = newWmdEntryId;
			}

		} catch (FileAlreadyExistException fAEE) {
			Logger.error(requestedInstance, "WMDUpload.makeUploadWithoutStreaming): "
					+ "File already exists in WMD", fAEE);
		} catch (ModuleQueryException mQE) {
			Logger.error(requestedInstance, "WMDUpload.makeUploadWithoutStreaming): "
					+ "Error when adding a file to WMD.", mQE);
		} catch (IOException io) {
			Logger.error(requestedInstance, "WMDUpload.makeUploadWithoutStreaming): "
					+ "Error when reading data from request.", io);
		} catch (PalioException pa) {
			Logger.error(requestedInstance, "WMDUpload.makeUploadWithoutStreaming): "
					+ "Error getting calculated upload size.", pa);
		}

		return wmdEntryId;
	}

	/**
	 * Insert binary stream into db.
	 * 
	 * 1) establish connection with database 2) if success the file is inserted
	 * into database 3) the size of inserted bytes is compared with declared
	 * total 4) based on compare result wmd entry status is modified and it's id
	 * is returned as success or <code>-1</code> as error occurs
	 * 
	 * @param wmdModule
	 *            the module with set of instance methods
	 * @param ownerId
	 *            the id of owner of uploaded file
	 * @param wmdUploadDirId
	 *            the id of direcory in which file will be stored
	 * @param fileLengthParam
	 *            the length of uploaded file
	 * @param fileName
	 *            the name of uploaded file
	 * @param mimeType
	 *            the mime type of uploaded file
	 * @param inputStream
	 *            binary stream to upload
	 * @return new entry ID in WMD or -1 if error occurs
	 */
	private Long makeUpload(SQLConnector wmdConnector, Instance requestedInstance, 
			WMD wmdModule, Long ownerId, Long wmdUploadDirId,
			String fileLengthParam, String fileName, String mimeType,
			InputStream inputStream) {

		PreparedStatement preparedStatement = null;
		Long wmdEntryId = UploadResponseCode.UPLOAD_FAILED.id;
		Connection instanceConnection = null;
		Boolean instanceConnectionAutoCommitMode = null;
		Object sqlConnection = null;

		try {
			sqlConnection = ConnectorExtractor.getConnection(wmdConnector);
			instanceConnection = ConnectorExtractor
					.getConnection(sqlConnection);

			// Prepare connection to database
			instanceConnectionAutoCommitMode = instanceConnection
					.getAutoCommit();
			instanceConnection.setAutoCommit(false);

			preparedStatement = instanceConnection
					.prepareStatement(DEFAULT_STATEMENT);

			Long wmdId = wmdModule.getNewId();

			int fileLength = Integer.parseInt(fileLengthParam);
			
			fileName = prepareWmdEntryName(wmdModule, requestedInstance, fileName, ownerId, wmdUploadDirId,
					new Long(fileLength), mimeType);

			if (wmdId != -1L && wmdUploadDirId != null
					&& fileLengthParam != null && fileName != null) {

				// Wiring fields before sql update

				preparedStatement.setBinaryStream(1, inputStream, fileLength);
				preparedStatement.setString(2, mimeType);
				preparedStatement.setString(3, fileName);
				preparedStatement.setLong(4, ownerId);
				preparedStatement.setLong(5, fileLength);
				preparedStatement.setInt(6, RecordStatus.INCOMPLETE.id.intValue());
				preparedStatement.setLong(7, wmdUploadDirId);
				preparedStatement.setLong(8, wmdId);

				Timestamp date = new Timestamp(System.currentTimeMillis());
				preparedStatement.setTimestamp(9, date);
				preparedStatement.setTimestamp(10, date);

				// execute sql update
				preparedStatement.executeUpdate();

				// commit changes
				instanceConnection.commit();

				Long uploadSize = wmdModule.getCalculatedFileSize(wmdId);

				// If upload size is equal to written data, mark the entry as complete
				if (uploadSize == fileLength
						&& wmdModule.setFileStatus(wmdId, RecordStatus.NORMAL.name()))
					wmdEntryId = wmdId;
			}

		} catch (SQLException e) {

			if (e.getCause() instanceof EOFException
					|| e.getCause() instanceof SocketException) {
				Logger.info(requestedInstance, "WMDUpload.makeUpload): "
						+ "Client stopped upload.");
			} else {
				Logger.error(requestedInstance, "WMDUpload.makeUpload): "
						+ "Error while writing data to the database.", e);
			}

			if (instanceConnection != null) {
				try {
					// rollback changes
					instanceConnection.rollback();
				} catch (SQLException e1) {

				}
			}

		} catch (PalioException pe) {
			Logger.error(requestedInstance, "WMDUpload.makeUpload): "
					+ "Error conneting to database.", pe);
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {

				}
			}

			if (sqlConnection != null) {
				try {
					if (instanceConnection != null) {
						instanceConnection
								.setAutoCommit(instanceConnectionAutoCommitMode);
					}
				} catch (SQLException e) {
				}

				ConnectorExtractor.putConnection(sqlConnection);
			}
		}

		return wmdEntryId;
	}

	/**
	 * Checking if servlet has all mandatory parameters needed to proper working
	 * 
	 * @param req
	 *            http request to analize
	 * @return <code>false</code> if there is no condition met,<br>
	 *         <code>true</code> otherwise
	 * @see {@link #SESSION_ID}, {@link #SESSION_KEY},
	 */
	private Boolean checkBaseQueryParams(HttpServletRequest req) {

		String instanceParam = ValidParameterReader.getParameter(req, INSTANCE);

		if (instanceParam == null || instanceParam.isEmpty()) {
			return false;
		}

		String sessionIdParam = ValidParameterReader
				.getParameter(req, SESSION_ID);

		if (sessionIdParam == null || sessionIdParam.isEmpty()) {
			return false;
		}

		String sessionKeyParam = ValidParameterReader.getParameter(req,
				SESSION_KEY);

		if (sessionKeyParam == null || sessionKeyParam.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if instance isRunning and is enabled for provided domain
	 * 
	 * @param instance
	 *            the instance to check
	 * @return <code>true</code> if all is fine, <code>false</code> otherwise
	 */
	private boolean instanceEnabled(Instance instance, HttpServletRequest req) {
		return instance != null
				&& instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)
				&& instance.isEnabled(req.getServerName());
	}

	/**
	 * Returns a file name not yet used in the given directory, adding a
	 * "_(n)" suffix before the extension if needed, or null on error.
	 */
	@SuppressWarnings("unchecked")
	private String prepareWmdEntryName(WMD wmdModule, Instance errorLoggingInstance,
			String fileName, Long userId, Long dirId, 
			Long fileSize, String mimeType) {

		try {
			List<Object[]> filesList = wmdModule.listFilesNames(dirId);

			Long fileExtensionIndex = Text.lastIndexOf(fileName, ".");
			
			String newFileName = fileName;
			String newFileExtension = "";
			if(fileExtensionIndex > 0L){
				newFileName =  Text.subString(fileName, 0L, fileExtensionIndex);
				newFileExtension = Text.subString(fileName, fileExtensionIndex + 1);
			}
			
			String newFilePreparedName = fileName;
			Long counter = 1L;
			Boolean stopLoop = false;
			while(!stopLoop && counter <= Long.MAX_VALUE){
				if(Util.deepFind(filesList, newFilePreparedName) != null){
					if(fileExtensionIndex > 0L){
						newFilePreparedName = newFileName + "_(" + counter + ")."+ newFileExtension;
					}else{
						newFilePreparedName = newFileName + "_(" + counter + ")";	
					}
					counter++;
				}else{
					stopLoop = true;
				}
						
			}
			return newFilePreparedName;

		} catch (PalioException pe) {
			Logger.error(errorLoggingInstance,
					"WMDUpload.getWmdEntryName): "
							+ "An error occured during WMD files names listing.",
					pe);
		}

		return null;
	}
}
