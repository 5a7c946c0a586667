/*
 * Response model with three parallel lists for transferring materials: held materials, employee
 * names and material names with units. It has no setters or constructor, so the private lists stay
 * null unless a reflective JSON mapper fills them.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class MaterialTransferListEntity extends Ack
{
	private List<MaterialInHand> materialsInHand;
	private List<EmployeeDetail> employeeDetails;
	private List<MaterialDetail> materialDetails;

	public List<MaterialInHand> getMaterialsInHand()
	{
		return materialsInHand;
	}

	public List<EmployeeDetail> getEmployeeDetails()
	{
		return employeeDetails;
	}

	public List<MaterialDetail> getMaterialDetails()
	{
		return materialDetails;
	}

	/**
	 * One held-material row. colcodigo is the same field name as in EmployeeDetail, and materialId
	 * pairs with MaterialDetail.id, so a reader can join rows to names. available is a float
	 * quantity.
	 */
	public static class MaterialInHand
	{
		private int borrowingId;
		private int colcodigo;
		private int materialId;
		private float available;

		public int getBorrowingId()
		{
			return borrowingId;
		}

		public int getColcodigo()
		{
			return colcodigo;
		}

		public int getMaterialId()
		{
			return materialId;
		}

		public float getAvailable()
		{
			return available;
		}
	}

	public static class EmployeeDetail
	{
		private int colcodigo;
		private String name;

		public int getColcodigo()
		{
			return colcodigo;
		}

		public String getName()
		{
			return name;
		}
	}

	public static class MaterialDetail
	{
		private int id;
		private String name;
		private String unit;

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getUnit()
		{
			return unit;
		}
	}
}
