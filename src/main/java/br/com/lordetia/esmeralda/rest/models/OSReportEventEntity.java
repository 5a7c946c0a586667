/*
 * Response model with a package-private canceled flag, which is false unless set.
 */
package br.com.lordetia.esmeralda.rest.models;

public class OSReportEventEntity extends Ack
{
	boolean canceled;

	public boolean isCanceled()
	{
		return canceled;
	}
}
