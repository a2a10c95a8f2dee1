/*
 * Tests a TransmissionOperator with no upload handler, wired by hand to a file-system persistence
 * manager in a temporary directory. Requests are built by hand as multipart bodies with the fixed
 * boundary B. The tests cover storage by file number, replacement of earlier uploads, character
 * encodings, temporary uploads, downloads and storage failure.
 */
package jcf.fileupload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TransmissionOperatorTest {

	@TempDir
	File baseDirectory;
	FileSystemPersistenceManager persistenceManager = new FileSystemPersistenceManager();
	/**
	 * JUnit creates a new test instance per method, so each test gets its own operator and
	 * manager.
	 */
	TransmissionOperator operator = new TransmissionOperator();

	/** マルチパートのリクエストを作ります。パートは field() と file() で作ります。 */
	static MockHttpServletRequest multipart(String... parts) {
		StringBuilder body = new StringBuilder();
		for(String part : parts){
			// Each part opens with --B and CRLF. For example, multipart(field("t", "m")) gives
			// --B, the header, an empty line, m, then --B-- after the loop.
			body.append("--B\r\n").append(part).append("\r\n");
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/files");
		request.setContentType("multipart/form-data; boundary=B");
		// The body is always encoded as UTF-8; formFieldIsReadInRequestEncoding replaces it to
		// test other encodings.
		request.setContent(body.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		return request;
	}

	static String field(String name, String value) {
		// Without a filename attribute, the part is read as a form field and not as a file.
		return "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value;
	}

	static String file(String name, String fileName, String content) {
		return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@BeforeEach
	void setUp() {
		persistenceManager.setBaseDirectory(baseDirectory);
		operator.setPersistenceManager(persistenceManager);
	}

	@Test
	void uploadStoresEachFileUnderUrnAndReplacesWhatItHeld() throws Exception {
		// With no handler, each file is stored under its number in the request: a.txt becomes
		// docs/0 and b.txt becomes docs/1.
		MultiPartInfo info = operator.receiveMultipartRequest(multipart(field("title", "memo"), file("a", "a.txt", "first"), file("b", "b.txt", "second!")), "docs");
		assertEquals("memo", info.getAttributes().get("title"));
		assertEquals(2, info.getFileInfos().size());
		FileInfo second = info.getFileInfos().get(1);
		assertEquals("b", second.getFieldName());
		assertEquals("b.txt", second.getName());
		assertEquals("text/plain", second.getType());
		// "second!" is 7 bytes.
		assertEquals(7, second.getSize());
		assertEquals("docs", second.getUrn());
		assertEquals(1, second.getFileCount());
		assertEquals("first", read(new File(baseDirectory, "docs/0")));
		assertEquals("second!", read(new File(baseDirectory, "docs/1")));

		// A second upload to the same URN replaces the first: docs/0 is overwritten and docs/1,
		// absent from the new request, is removed.
		operator.receiveMultipartRequest(multipart(file("a", "c.txt", "third")), "docs");
		assertEquals("third", read(new File(baseDirectory, "docs/0")));
		assertFalse(new File(baseDirectory, "docs/1").exists());
	}

	@Test
	void formFieldIsReadInRequestEncoding() throws Exception {
		MockHttpServletRequest request = multipart();
		request.setCharacterEncoding("Shift_JIS");
		// The body is replaced with Shift_JIS bytes, so the field decodes correctly only if the
		// request's encoding is used.
		request.setContent(("--B\r\n" + field("title", "資料") + "\r\n--B--\r\n").getBytes("Shift_JIS"));
		assertEquals("資料", operator.receiveMultipartRequest(request, "docs").getAttributes().get("title"));
	}

	@Test
	void temporaryUploadIsReadBackAndDeletedThroughItsUrn() throws Exception {
		// With temporary true, files go under a new URN. docs is never created, and the file
		// number 1 becomes the individual name.
		FileInfo info = operator.receiveMultipartRequest(multipart(file("a", "a.txt", "zero"), file("b", "b.txt", "one")), "docs", true).getFileInfos().get(1);
		assertNotEquals("docs", info.getUrn());
		FileLoader loader = persistenceManager.getFileLoader(info.getUrn(), String.valueOf(info.getFileCount()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		loader.sendFile(bytes);
		assertEquals("one", bytes.toString("UTF-8"));
		// "one" is 3 bytes.
		assertEquals(3, loader.getFileSize());
		assertFalse(new File(baseDirectory, "docs").exists());

		persistenceManager.delete(info.getUrn());
		assertFalse(new File(baseDirectory, info.getUrn()).exists());
	}

	@Test
	void downloadSendsStoredBytes() throws Exception {
		operator.receiveMultipartRequest(multipart(file("a", "a.txt", "contents")), "docs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		operator.sendOctetStream(new MockHttpServletRequest(), response, "docs", "0");
		assertEquals("contents", response.getContentAsString());
		assertEquals(8, response.getContentLength());
		// The mock response appends its default charset to the octet-stream type.
		assertEquals("application/octet-stream;charset=utf-8", response.getContentType());
	}

	@Test
	void failedStoreThrowsFileUploadExceptionWithIOExceptionCause() throws Exception {
		File plainFile = new File(baseDirectory, "plain");
		plainFile.createNewFile();
		// With a plain file as the base directory, mkdirs fails and opening the output throws an
		// IOException. The manager wraps that IOException as the cause of its FileUploadException.
		persistenceManager.setBaseDirectory(plainFile);
		try{
			operator.receiveMultipartRequest(multipart(file("a", "a.txt", "x")), "docs");
			fail();
		}catch(FileUploadException e){
			assertTrue(e.getCause() instanceof IOException);
		}
	}

}
