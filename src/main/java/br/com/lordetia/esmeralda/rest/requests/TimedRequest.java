/*
 * Marks requests whose task info is the manager's timed variant.
 */
package br.com.lordetia.esmeralda.rest.requests;

import br.com.lordetia.esmeralda.rest.RequestManager;

public interface TimedRequest extends RequestInterface<RequestManager.TimedTaskInfo> {
}
