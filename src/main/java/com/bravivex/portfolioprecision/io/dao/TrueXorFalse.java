package com.bravivex.portfolioprecision.io.dao;

class TrueXorFalse extends DAOPropertyType {
   private boolean defaultValue = false;

   /**
    *   Creates a true or false property type.
    *   
    * @param defValue Whether it is default value is true or false: true of true, false if false.
    */
   TrueXorFalse(boolean defValue) {
      defaultValue  = defValue;
   }

   @Override
   public boolean isValidPropertyValue(String value) {
      // Case is ignored, so "TRUE" passes. A null value throws NullPointerException.
      return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
   }

   /**
    * The default is always lowercase "true" or "false".
    */
   @Override
   public String getDefaultPropertyValue() { return defaultValue ? "true" : "false";}

}
