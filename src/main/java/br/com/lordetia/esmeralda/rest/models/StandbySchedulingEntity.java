/*
 * Model for one standby schedule, holding ids and start and end datetimes kept as strings. Its
 * snake_case fields are read through camelCase getters. Unlike most models here, it does not
 * extend Ack.
 */
package br.com.lordetia.esmeralda.rest.models;

public class StandbySchedulingEntity
{
	private int standby_scheduling_id;
	private int employee_id;
	private String start_datetime;
	private String end_datetime;

	public int getStandbySchedulingId()
	{
		return standby_scheduling_id;
	}

	public int getEmployeeId()
	{
		return employee_id;
	}

	public String getStartDatetime()
	{
		return start_datetime;
	}

	public String getEndDatetime()
	{
		return end_datetime;
	}
}
