/*
 * Describes a message template: an id, a name, the template text and an array of typed variables.
 * Each Variable subclass sets its type code in its constructor, checks its own value with validate
 * and renders that value with toString. clone on the template calls clone on each variable, so a
 * copy can be filled in without touching the original's variables.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate
{

  public int id;
  public String name;
  public String template;
  public Variable[] variables;
  
  public MessageTemplate()
  {
    
  }
  
  public MessageTemplate clone()
  {
    // Copies the strings and the array into new objects; a null variable stays null at the same
    // index.
    MessageTemplate ret = new MessageTemplate();
    ret.id = this.id;
    ret.name = (this.name == null) ? null : new String(this.name);
    ret.template = (this.template == null) ? null : new String(this.template);
    if(this.variables == null) {
      ret.variables = null;
    } else {
      int length = this.variables.length;
      ret.variables = new Variable[length];
      for(int i=0; i<length; i++) {
        ret.variables[i] = (this.variables[i] == null) ? null : this.variables[i].clone();
      }
    }
    return ret;
  }
  
  public static abstract class Variable
  {
    public final static int TYPE_STRING = 0;
    public final static int TYPE_INT = 1;
    public final static int TYPE_DECIMAL = 2;
    public final static int TYPE_ENUM = 3;
    public final static int TYPE_DATE = 4;
    public final static int TYPE_TIME = 5;
    
    /**
     * Set only by the subclass constructors, to one of the TYPE_ codes.
     */
    protected int type; 
    public String name;
    public String hint;
    
    public Variable()
    {
    
    }
    
    public abstract boolean validate();
    
    public abstract String toString();
    
    public abstract Variable clone();
  }
  
  public static final class StringVariable extends Variable
  {
    public int min;
    public int max;
    public String value;
    
    public StringVariable()
    {
      super();
      this.type = Variable.TYPE_STRING;
    }
    
    public boolean validate()
    {
      // value must be non-null. The bounds on length are inclusive: with min 1 and max 10, "hello"
      // (length 5) passes and "" fails.
      int len = value.length();
      return (len >= min && len <= max);
    }
    
    public String toString()
    {
      return value;
    }
    
    public Variable clone()
    {
      // Copies type, name, hint and the length bounds.
      StringVariable ret = new StringVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      ret.min = this.min;
      ret.max = this.max;
      return ret;
    }
    
  }

  public final static class IntegerVariable extends Variable
  {
    public int min;
    public int max;
    public int value;
    
    public IntegerVariable()
    {
      super();
      this.type = Variable.TYPE_INT;
    }
    
    public boolean validate()
    {
      // Both bounds are inclusive: min 0 and max 100 accept 0 and 100 and reject 101.
      return (value >= min && value <= max);
    }
    
    public String toString()
    {
      return Integer.toString(value);
    }
    
    public Variable clone()
    {
      IntegerVariable ret = new IntegerVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      ret.min = this.min;
      ret.max = this.max;
      return ret;
    }
    
  }
  
  public final static class DecimalVariable extends Variable
  {
    public float min;
    public float max;
    public int decimals;
    public float value;
    
    public DecimalVariable()
    {
      super();
      this.type = Variable.TYPE_DECIMAL;
    }
    
    public boolean validate()
    {
      return (value >= min && value <= max);
    }
    
    public String toString()
    {
      // Builds the pattern from decimals, so 2 gives "%.2f" and 3.14159 prints as 3.14.
      // String.format uses the default locale, so the decimal separator may differ.
      return String.format("%." + decimals + "f", value);
    }
    
    public Variable clone()
    {
      DecimalVariable ret = new DecimalVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      ret.min = this.min;
      ret.max = this.max;
      ret.decimals = this.decimals;
      return ret;
    }
    
  }

  public final static class EnumerationVariable extends Variable
  {
    public String[] values;
    public String value;
    
    public EnumerationVariable()
    {
      super();
      this.type = Variable.TYPE_ENUM;
    }
    
    public boolean validate()
    {
      // values must be non-null. validate passes only when value equals one of the non-null
      // options, so a null value never passes.
      for(int i=0; i<values.length; i++) {
        if(values[i] != null && values[i].equals(value)) {
          return true;
        }
      }
      return false;
    }
    
    public String toString()
    {
      return value;
    }

    public Variable clone()
    {
      EnumerationVariable ret = new EnumerationVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      // Copies the option array element by element, keeping null entries.
      if(this.values == null) {
        ret.values = null;
      } else {
        int length = this.values.length;
        ret.values = new String[length];
        for(int i=0; i<length; i++) {
          ret.values[i] = (this.values[i] == null) ? null : new String(this.values[i]);
        }
      }
      return ret;
    }    
  }
    
  public final static class DateVariable extends Variable
  {
    public String format;
    
    public Date date;
    
    public DateVariable()
    {
      super();
      this.type = Variable.TYPE_DATE;
    }
    
    public boolean validate()
    {
      // Any date is accepted.
      return true;
    }
    
	public String toString()
    {
      // Any exception, such as one from a null format, a null date or an invalid pattern, yields
      // "ERROR" instead of propagating.
      try {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(this.date);
      } catch(Exception e) {
      }
      return "ERROR";
    }
    
    public Variable clone()
    {
      DateVariable ret = new DateVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      ret.format = (this.format == null) ? null : new String(this.format);
      
      // Date.clone gives an independent Date, so changing one copy's date leaves the other
      // unchanged.
      ret.date = (this.date == null) ? null : (Date)this.date.clone();
      return ret;
    }
  }

  public final static class TimeVariable extends Variable
  {
    public String format;
    
    public Date date;
    
    public TimeVariable()
    {
      super();
      this.type = Variable.TYPE_TIME;
    }
    
    public boolean validate()
    {
      return true;
    }
    
	public String toString()
    {
      // Formats the same way as DateVariable: the pattern alone decides which fields appear, and
      // any failure gives "ERROR".
      try {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(this.date);
      } catch(Exception e) {
      }
      return "ERROR";
    }
    
    public Variable clone()
    {
      TimeVariable ret = new TimeVariable();
      ret.type = this.type;
      ret.name = (this.name == null) ? null : new String(this.name);
      ret.hint = (this.hint == null) ? null : new String(this.hint);
      ret.format = (this.format == null) ? null : new String(this.format);

      ret.date = (this.date == null) ? null : (Date)this.date.clone();
      return ret;
    }    
  }    
}
