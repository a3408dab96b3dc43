package zero.acf.example;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import zero.acf.handler.ACFHandler;
import zero.core.context.GlobalContext;

/**
 * Plays the framework for one form post: filters the parameters given as name=value arguments and
 * the response body read from standard input, both with the rules of the optional rule file.
 * 
 * Usage: FormPostExample CONTENT-TYPE [RULE-FILE] [name=value ...] &lt; body
 */
public class FormPostExample {

	public static void main(String[] args) throws Exception {
		String contentType = args[0];
		int next = 1;
		String ruleFile = null;
		if (args.length > 1 && !args[1].contains("=")) {
			ruleFile = args[1];
			next = 2;
		}

		// the handler's settings
		ArrayList<String> contentTypes = new ArrayList<String>();
		contentTypes.add(contentType.split(";")[0].trim());
		GlobalContext.zput("/event/target", "REQUEST_RESPONSE");
		GlobalContext.zput("/event/contentType", contentTypes);
		GlobalContext.zput("/event/filterRuleFile", ruleFile);
		GlobalContext.zput("/event/filterJsonDuringEncode", Boolean.FALSE);
		GlobalContext.zput("/config/root", System.getProperty("user.dir"));

		// the request of a signed-in user
		for (int i = next; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			GlobalContext.zput("/request/params/" + args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		GlobalContext.zput("/request/headers/in/Content-Type", "application/x-www-form-urlencoded");
		GlobalContext.zput("/request/headers/in/Authorization",
				"Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
		GlobalContext.zput("/request/uri", "/example/form.html");
		GlobalContext.zput("/request/outputStream", System.out);
		GlobalContext.zput("/request/writer", new OutputStreamWriter(System.out, StandardCharsets.UTF_8));

		new ACFHandler().onRequestBegin();

		// the application reads its parameters and writes its response
		List<String> params = GlobalContext.zlist("/request/params");
		for (String param : params) {
			System.out.println(param.substring("/request/params/".length()) + "=" + GlobalContext.zget(param));
		}
		GlobalContext.zput("/request/headers/out/Content-Type#0", contentType);
		Writer writer = (Writer) GlobalContext.zget("/request/writer");
		new InputStreamReader(System.in, StandardCharsets.UTF_8).transferTo(writer);
		writer.close();
	}
}
