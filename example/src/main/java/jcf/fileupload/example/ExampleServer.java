package jcf.fileupload.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcf.fileupload.FileInfo;
import jcf.fileupload.MultiPartInfo;
import jcf.fileupload.TransmissionOperator;

import org.apache.commons.fileupload.FileUploadException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Springのコンテキストから{@link TransmissionOperator}を取り出し、Jettyの /files/* で動かす例です。
 * POST /files/&lt;urn&gt; でアップロード(?temporary=true で一時ファイル)、GET /files/&lt;urn&gt;/&lt;個別ファイル名&gt; でダウンロードします。
 * ポートはシステムプロパティ port (既定 8080) です。
 */
public class ExampleServer {

	/**
	 * サーバを起動します。
	 * @param args 使用しません
	 */
	public static void main(String[] args) throws Exception {
		final TransmissionOperator operator = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(TransmissionOperator.class);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new HttpServlet(){
			private static final long serialVersionUID = 1L;

			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// The charset is set before getWriter so that the writer encodes the summary as
				// UTF-8.
				response.setContentType("text/plain;charset=UTF-8");
				PrintWriter out = response.getWriter();
				try{
					// The path info keeps its leading slash, so substring(1) turns /files/docs/1
					// into the URN docs/1; only the exact value "true" asks for temporary storage.
					MultiPartInfo info = operator.receiveMultipartRequest(request, request.getPathInfo().substring(1), "true".equals(request.getParameter("temporary")));
					out.println("attributes: " + info.getAttributes());
					for(FileInfo file : info.getFileInfos()){
						out.println(file.getFieldName() + " " + file.getName() + " " + file.getType() + " " + file.getSize() + " " + file.getUrn() + " " + file.getFileCount());
					}
				}catch(FileUploadException e){
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.println(e.getMessage());
				}
			}

			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				String path = request.getPathInfo().substring(1);
				// The last slash splits the URN from the file name: docs/1/a.txt gives slash 6,
				// URN docs/1 and name a.txt. The path needs at least one slash after /files/.
				int slash = path.lastIndexOf('/');
				operator.sendOctetStream(request, response, path.substring(0, slash), path.substring(slash + 1));
			}
		}), "/files/*");
		// Listens on localhost only; Integer.getInteger reads the port system property and falls
		// back to 8080.
		Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
		server.setHandler(handler);
		server.start();
		server.join();
	}

}
