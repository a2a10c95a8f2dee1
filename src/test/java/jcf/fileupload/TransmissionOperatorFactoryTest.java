/*
 * Tests the operator built from the Spring context jcf/fileupload/context.xml. That context
 * declares PrefixHandler beans named docs and small, which decide by URN prefix whether an upload
 * is allowed and how large it may be. A new context is created for each test, so each handler's
 * call log starts empty.
 */
package jcf.fileupload;

import static jcf.fileupload.TransmissionOperatorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

public class TransmissionOperatorFactoryTest {

	/** URNの接頭辞で受け付け、元のファイル名で保存し、呼ばれた処理を記録するハンドラです。 */
	public static class PrefixHandler implements UploadEventHandler {
		/**
		 * authorityCheck compares each URN against this prefix.
		 */
		final String prefix;
		final long maxUploadSize;
		final List<String> calls = new ArrayList<String>();

		public PrefixHandler(String prefix, long maxUploadSize) {
			this.prefix = prefix;
			this.maxUploadSize = maxUploadSize;
		}
		public long getMaxUploadSize() {
			return maxUploadSize;
		}
		public boolean authorityCheck(HttpServletRequest request, String urn) {
			return urn.startsWith(prefix);
		}
		/**
		 * Keeps the client's file name, so an upload to docs/1 lands at docs/1/a.txt rather than
		 * under a number.
		 */
		public String buildIndividualFileName(String urn, FileInfo fileInfo) {
			return fileInfo.getName();
		}
		/**
		 * The logs at this line and at postprocess let tests check that both hooks run, and in
		 * which order.
		 */
		public void prepareStorage(PersistenceManager persistenceManager, String urn) {
			calls.add("prepare " + urn);
		}
		public void postprocess(String urn, MultiPartInfo multiPartInfo, PersistenceManager persistenceManager) {
			calls.add("postprocess " + multiPartInfo.getFileInfos().size());
		}
	}

	@TempDir
	File baseDirectory;
	ClassPathXmlApplicationContext context;
	TransmissionOperator operator;

	@BeforeEach
	void setUp() {
		context = new ClassPathXmlApplicationContext("jcf/fileupload/context.xml");
		// Points storage at the test's temporary directory before any upload reaches the shared
		// persistence manager.
		context.getBean(FileSystemPersistenceManager.class).setBaseDirectory(baseDirectory);
		operator = context.getBean(TransmissionOperator.class);
	}

	@AfterEach
	void tearDown() {
		context.close();
	}

	/**
	 * Returns the commons-fileupload exception that the operator throws. fail throws when the
	 * upload is accepted, so its return value is never used.
	 */
	Exception failure(HttpServletRequest request, String urn) throws IOException {
		try{
			operator.receiveMultipartRequest(request, urn);
		}catch(org.apache.commons.fileupload.FileUploadException e){
			return e;
		}
		return fail("accepted " + urn);
	}

	@Test
	void firstAcceptingHandlerIsUsedAndNoneAcceptingRefuses() throws Exception {
		operator.receiveMultipartRequest(multipart(file("a", "a.txt", "text")), "docs/1");
		assertEquals("text", read(new File(baseDirectory, "docs/1/a.txt")));
		// prepare runs before postprocess, and postprocess sees the one saved file.
		assertEquals(Arrays.asList("prepare docs/1", "postprocess 1"), context.getBean("docs", PrefixHandler.class).calls);
		// The small handler is not called for docs/1, so only the handler that accepts the URN is
		// used.
		assertTrue(context.getBean("small", PrefixHandler.class).calls.isEmpty());

		assertEquals("unauthorized access to other/1", failure(multipart(file("a", "a.txt", "text")), "other/1").getMessage());
		// A refused URN gets no directory.
		assertFalse(new File(baseDirectory, "other").exists());
	}

	@Test
	void handlerSizeLimitAppliesUnlessZero() throws Exception {
		char[] content = new char[200];
		Arrays.fill(content, 'x');
		// The 200-byte file is too large for small, and it is refused before prepareStorage runs.
		// SizeLimitExceededException measures the whole request, headers and boundaries included.
		assertTrue(failure(multipart(file("a", "a.txt", new String(content))), "small/1") instanceof SizeLimitExceededException);
		assertTrue(context.getBean("small", PrefixHandler.class).calls.isEmpty());
		operator.receiveMultipartRequest(multipart(file("a", "a.txt", new String(content))), "docs/1");
		content = new char[600];
		Arrays.fill(content, 'x');
		// docs accepts 200 characters of content but refuses 600.
		assertTrue(failure(multipart(file("a", "a.txt", new String(content))), "docs/1") instanceof SizeLimitExceededException);
	}

	@Test
	void requestThatIsNotMultipartIsRefused() throws Exception {
		// A plain POST without a multipart content type is refused with this message.
		assertEquals("not a multipart request.", failure(new MockHttpServletRequest("POST", "/files"), "docs/1").getMessage());
	}

	@Test
	void requestWithoutEncodingIsReadAsUtf8() throws Exception {
		MockHttpServletRequest request = multipart(file("a", "資料.txt", "text"));
		assertEquals("資料.txt", operator.receiveMultipartRequest(request, "docs/1").getFileInfos().get(0).getName());
		// With no encoding set, the operator sets UTF-8 on the request, so the UTF-8 body decodes
		// the Japanese file name correctly.
		assertEquals("UTF-8", request.getCharacterEncoding());
	}

}
