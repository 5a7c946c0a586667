/*
 * Marks requests whose task state is RequestManager.TaskInfo, the type every send in these
 * requests receives.
 */
package br.com.lordetia.esmeralda.rest.requests;

import br.com.lordetia.esmeralda.rest.RequestManager;

public interface NormalRequest extends RequestInterface<RequestManager.TaskInfo> {

}
