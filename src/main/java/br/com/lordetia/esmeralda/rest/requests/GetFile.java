/*
 * Downloads a URL to a file using a new EsmeraldaWebClient.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.EsmeraldaWebClient;
import br.com.lordetia.esmeralda.rest.RequestManager;

public class GetFile extends DownloadFile<EsmeraldaWebClient> {
	public GetFile(String url, String filename) {
		super(null, url, filename);
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		// The constructor passes a null client, so the inherited field is set here before
		// delegating, giving each send a new client.
		client = new EsmeraldaWebClient();
		return super.send(context, info, request);
	}
}
