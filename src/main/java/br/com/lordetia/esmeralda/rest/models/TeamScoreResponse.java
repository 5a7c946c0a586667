/*
 * Response model that carries its own ack flag, because it does not extend Ack, plus a list of
 * employees. Each employee has a name and a double total score, which is 0.0 when absent.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class TeamScoreResponse
{
	private boolean      ack;
	private List<Employee> employees;

	public boolean isAck()
	{
		return ack;
	}

	public List<Employee> getEmployees()
	{
		return employees;
	}

	public static class Employee
	{
		private String name;
		private double totalScore;

		public String getName()
		{
			return name;
		}

		public double getTotalScore()
		{
			return totalScore;
		}
	}
}
