/*
 * Wraps a HashMap keyed by the raw Value of IDVariant keys, whose values are IDVariant, IDArray,
 * IDMap or any object stored through set_Object. Wrap turns plain Java values into these types.
 * The HashMap constructor applies it to every entry, so nested maps and arrays become IDMap and
 * IDArray. Typed getters return an empty IDVariant where nothing suitable is stored, and
 * GetDataType reports a numeric code per value. ToJSON writes the map and its nested containers
 * and rejects cycles.
 */
package com.melretor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IDMap implements Serializable
   {
     private HashMap tbl = new HashMap();

//--------------------
public IDMap()
   {
   }

//--------------------
public IDMap(HashMap hm)
   {
     // Keys are kept as given; only the values pass through Wrap.
     for (Object key : hm.keySet())
         tbl.put(key,Wrap(hm.get(key)));
   }

//--------------------
public int Size()
   {
     return tbl.size();
   }

//--------------------
 public boolean ContainsKey(IDVariant Key)
   {
     // Lookups use Key.Value, so two IDVariants with equal underlying values address the same
     // entry.
     return tbl.containsKey(Key.Value);
   }

//--------------------
public static IDMap FromEnum(IDVariant[] values, IDVariant[] strings)
   {
     IDMap m = new IDMap();
     for (int i = 0; i<values.length; i++)
         m.set_Value(values[i], i < strings.length ? strings[i] : new IDVariant());
     return m;
   }

//--------------------
 public HashMap GetNative()
   {
     // Returns the internal table itself, so changes made through it change this map.
     return tbl;
   }

//--------------------
 public IDArray GetKeys()
   {
     IDArray arr = new IDArray();
     Iterator i = tbl.keySet().iterator();
     while (i.hasNext())
       arr.add_Value( IDVariant.convertObject(i.next()) );
     return arr;
   }

//--------------------
   public void set_Value(IDVariant Key, IDVariant value)
   {
     // Stores a new IDVariant built from value, not value itself.
     tbl.put(Key.Value, new IDVariant(value));
   }

   public IDVariant get_Value(IDVariant Key)
   {
     Object v = tbl.get(Key.Value);
     if (v == null)
       v = new IDVariant();
     // Return A Copy So The Shared TRUE/FALSE Objects Cannot Be Changed
     if (v == IDVariant.TRUE || v == IDVariant.FALSE)
         v = new IDVariant((IDVariant)v);
     // IDArray, IDMap or other objects stored by set_Object read as an empty IDVariant here;
     // get_Object returns them as stored.
     if (v instanceof IDVariant)
        return (IDVariant)v;
     else 
       return new IDVariant();
   }

//--------------------
public void Remove(IDVariant Key)
   {
     tbl.remove(Key.Value);
   }

//--------------------
public void Clear()
   {
     tbl.clear();
   }

//--------------------
public void set_Object(IDVariant Key, Object value)
   {
    tbl.put(Key.Value, value);
   }

public Object get_Object(IDVariant Key)
   {
     return tbl.get(Key.Value);
   }

//--------------------
public void set_Boolean(IDVariant Key, boolean value)
  {
    // Goes through Wrap, so the entry becomes the shared TRUE or FALSE variant, which get_Value
    // hands out as a new IDVariant.
    set_Object(Key, Wrap(value));
  }

//--------------------
 public static Object Wrap(Object obj)
   {
     // An existing IDArray, IDMap or IDVariant is returned unchanged; everything else is
     // converted.
     if (obj instanceof IDArray || obj instanceof IDMap || obj instanceof IDVariant)
       return obj;
     else if (obj instanceof Object[])
       obj = new IDArray((Object[])obj);
     else if (obj instanceof HashMap)
       obj = new IDMap((HashMap)obj);
     else if (obj instanceof Boolean)
       obj = ((Boolean)obj).booleanValue() 
                                 ? IDVariant.TRUE
                                 : IDVariant.FALSE;
     else
       {
         IDVariant v = IDVariant.convertObject(obj);
         // A non-String value whose conversion yields a string that starts and ends with a
         // question mark is replaced by an empty IDVariant; an actual String of that shape is
         // kept.
         if (!(obj instanceof String) && v.Type == IDVariant.STRING && v.stringValue().startsWith("?") && v.stringValue().endsWith("?"))
             v = new IDVariant();
         obj = v;
       }
     return obj;
   }

//--------------------
 public static int GetDataType(Object v)
   {
     // Null and anything that is not an IDVariant, including IDMap and IDArray, give 13; the
     // shared booleans are matched by identity before the type switch.
     if (!(v instanceof IDVariant))
       return 13;
     else if (v == IDVariant.TRUE || v == IDVariant.FALSE)
       return 11;
     else
      switch (((IDVariant)v).Type)
        {
          case IDVariant.INTEGER:   return 1;
          case IDVariant.FLOAT:   return 2;
          case IDVariant.DATETIME:   return 8;
          case IDVariant.DECIMAL:   return 3;
          case IDVariant.STRING:   return 5;
          case IDVariant.BLOB:   return 10;
          default:  return 0;
        }
   }

//--------------------
 public IDVariant GetDataType(IDVariant Key)
   {
     return new IDVariant(GetDataType(tbl.get(Key.Value)));
   }

//--------------------
public StringBuilder ToJSON(StringBuilder sb, ArrayList AlreadySeen) throws Exception
   {
     sb.append("{");
     {
       boolean first = true;
       for (Object key : tbl.keySet())
          {
            if (!first)
              sb.append(",");
            first = false;
            // Keys are cast to String, so a map with non-String keys fails here with
            // ClassCastException.
            sb.append("\"").append(XMLDoc.SafeJSON((String)key)).append("\":");
            Object obj = tbl.get(key);
            if (obj instanceof IDMap)
            { // Map
              // AlreadySeen holds only the containers on the current path: each is added before
              // recursing and removed afterwards. The same map under two sibling keys is therefore
              // allowed, but a map nested inside itself throws. This method does not add the
              // top-level map.
              if (AlreadySeen.indexOf(obj) != -1)
                  throw new Exception("Circular reference for map key " + key);
              AlreadySeen.add(obj);
              ((IDMap)obj).ToJSON(sb, AlreadySeen);
              AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDArray)
            { // Array
              if (AlreadySeen.indexOf(obj) != -1)
                  throw new Exception("Circular reference for map key " + key);
              AlreadySeen.add(obj);
              ((IDArray)obj).ToJSON(sb, AlreadySeen);            
              AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDVariant)
            { // IDVariant
              ((IDVariant)obj).ToJSON(sb);
            }
            else
            { // Null
              // Anything else, such as a raw object stored by set_Object, is written as null.
              sb.append("null");
            }
        }
     }
     sb.append("}");
     return sb;
    }
  
  }
