package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * <p>Form bean to be used for assigning requests to technicians.</p>
 */
public class AssignRequestForm extends ActionForm
	{
		/**
		 * Every field stays null until Struts fills it from a request parameter of the same name.
		 */
		private String woID = null;
		private String owner = null;
		private String setOwner = null;
		private String cancel = null;		
		private String srcFrom = null;
		private String property = null;
		private String technician=null;
		private String group=null;
		/**
		 * <p>Sets the workorder id.</p>
		 * @param woIDArg the woID to set.
		 */
		public void setWoID(String woIDArg)
			{
				this.woID = woIDArg;
			}
		/**
		 * <p>Gets the workorder id.</p>
		 * @return Returns the woID.
		 */
		public String getWoID()
			{
				return woID;
			}
		/**
		 * <p>Sets the owner of the request.</p>
		 * @param ownerArg The owner to set.
		 */
		public void setOwner(String ownerArg)
			{
				this.owner = ownerArg;
			}
		/**
		 * <p>Gets the owner of the request.</p>
		 * @return Returns the owner.
		 */
		public String getOwner()
			{
				return owner;
			}
		/**
		 * <p>Sets the set owner string.</p>
		 * @param setOwnerArg the setOwner to set.
		 */
		public void setSetOwner(String setOwnerArg)
			{
				this.setOwner = setOwnerArg;
			}
		/**
		 * <p>Gets the set owner string.</p>
		 * @return Returns the setOwner.
		 */
		public String getSetOwner()
			{
				return setOwner;
			}
		/**
		 * <p>Sets the cancel string.</p>
		 * @param cancelArg the cancel to set.
		 */
		public void setCancel(String cancelArg)
			{
				this.cancel = cancelArg;
			}
		/**
		 * <p>Gets the cancel string.</p>
		 * @return Returns the cancel.
		 */
		
		public String getCancel()
			{
				return cancel ;
			}
	
		/**
		 * <p>Sets the source from string.</p>
		 * @param srcFromArg the srcFrom to set.
		 */
		public void setSrcFrom(String srcFromArg)
			{
				this.srcFrom= srcFromArg;
			}
		/**
		 * <p>Gets the source from string.</p>
		 * @return Returns the srcFrom.
		 */
		public String getSrcFrom()
			{
				return srcFrom;
			}
		
		/**
		 * <p>Returns a string representation of this object.</p>
		 * @return string representation of this object.
		 */
		
		public String toString()
			{
				// Only the id, owner and the two button values are printed; srcFrom, property,
				// technician and group are left out. A field that was never set prints as "null".
				StringBuffer sb = new StringBuffer();
				sb.append("Request Id :");
				sb.append(woID);
				sb.append(", Owner :");
				sb.append(owner);
				sb.append(", Set Owner Button :");
				sb.append(setOwner);
				sb.append(", Cancel Button :");
				sb.append(cancel);
				return sb.toString();
			}
		public void setProperty(String property) {
			this.property = property;
		}
		public String getProperty() {
			return property;
		}
		public String getTechnician() {
			return technician;
		}
		public void setTechnician(String technician) {
			this.technician = technician;
		}
		public String getGroup() {
			return group;
		}
		public void setGroup(String group) {
			this.group = group;
		}		
	}
