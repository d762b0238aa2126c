package com.melretor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class IDArray implements Serializable {
	private ArrayList arr = new ArrayList();
	
	public IDArray(){
		
	}
	
	public IDArray(Object []a){
		for(int i=0; i<a.length; i++){
			arr.add(IDMap.Wrap(a[i]));
		}
	}
	
	/** @return The number of items in the array. */
	public int Size(){
		return arr.size();
	}
	
	/** @return The internal ArrayList object. */
	public ArrayList GetNative(){
		return arr;
	}

	/** Set the indexed value in the array to a certain value.
	 * @param Index The index number to set.
	 * @param value The value to set.
	 */
	public void set_Value(IDVariant Index, IDVariant value){
		// Setting past the end pads the gap with empty variants; setting index 5 on a 2-item array
		// leaves indexes 2 to 4 empty and the size at 6.
		EnsureLength(Index.intValue() + 1);
		// Stores a copy, so later changes to the caller's variant do not reach the array.
		arr.set(Index.intValue(), new IDVariant(value));
	}

	/** Fetch the indexed value in the array
	 * @param Index The index to fetch
	 * @return The IDVariant stored at this index, or an empty IDVariant if something else is stored there.
	 */
	public IDVariant get_Value(IDVariant Index){
		// Reading past the end is not padded and throws IndexOutOfBoundsException from the
		// ArrayList.
		Object o = arr.get(Index.intValue());
		if (o == null)
			return new IDVariant();
		// TRUE and FALSE are shared instances, so a copy is handed out to keep callers from
		// changing the constants.
		if (o==IDVariant.TRUE || o==IDVariant.FALSE)
			o = new IDVariant((IDVariant)o); // The shared TRUE/FALSE constants are returned as copies
		if (o instanceof IDVariant)
			return (IDVariant)o;
		// A non-variant object stored through set_Object reads back here as an empty variant.
		return new IDVariant();
	}

	/** Add the indexed value to the array (increases size by one, at the end)
	 * @param value The value to set at the end of the array.
	 * @return The number of items minus one of the array (the new index).
	 */
	public IDVariant add_Value(IDVariant value){
		arr.add(new IDVariant(value));
		return new IDVariant(Size() - 1);
	}

	/** Remove an indexed item from this array (descreasing the size by 1) */
	public void Remove(IDVariant Index){
		arr.remove(Index.intValue());
	}
	
	/** Clear the array and remove everything from it */
	public void Clear(){
		arr.clear();
	}

	/** Set the indexed value in the array to a certain object.
	 * @param Index The index number to set.
	 * @param value The object to set at this index.
	 */
	public void set_Object(IDVariant Index, Object value){
		EnsureLength(Index.intValue() + 1);
		// The object is stored as given, with no copy or wrapping, unlike set_Value.
		arr.set(Index.intValue(), value);
	}

	/** Fetch the indexed value from the array */
	public Object get_Object(IDVariant Index){
		Object o = arr.get(Index.intValue());
		if (o instanceof IDVariant){
			if (((IDVariant)o).Type == IDVariant.NULL) // A variant of type 0 stored in the array is returned as Java null
				return null;
		}
		return o;
	}

	/** Set an object at the end of the array (increasing the size by 1) */
	public IDVariant add_Object(Object value){
		arr.add(value);
		return new IDVariant(Size() - 1);
	}
	
	/** Set a boolean value at a certain index */
	public void set_Boolean(IDVariant Index, boolean value){
		set_Object(Index, IDMap.Wrap(value));
	}

	/** Add a boolean at the end */
	public IDVariant add_Boolean(boolean value){
		return add_Object(IDMap.Wrap(value));
	}


	/** Make sure that the array is at least a certain size, and grow it if it is not. */
	public void EnsureLength(int newLength){
		for(int i = arr.size(); i < newLength; i++)
			arr.add(new IDVariant());
	}
	
	/** Sort the array. */
	public void Sort(){
		// Every element must be mutually comparable, or the sort throws ClassCastException.
		Collections.sort(arr);
	}
	
	/** Find an IDVariant value in the array
	 * @param value The IDVariant to find. (only IDVariant values in the array will be taken into account)
	 * @param CaseSensitive If true the search is case-sensitive
	 * @return The index at which the value was found, or -1L if not found.
	 */
	public IDVariant FindValue(IDVariant value, boolean CaseSensitive){
		for(int i=0; i < arr.size(); i++) {
			Object o = arr.get(i);
			// Plain objects and nulls are skipped, so only variants can match.
			if(o!=null && o instanceof IDVariant){
				IDVariant v = (IDVariant)o;
				if (CaseSensitive && v.compareTo(value) == 0)
						return new IDVariant(i);
				if (!CaseSensitive && v.CompareToIgnoreCase(value) == 0)
					return new IDVariant(i);
			}
		}
		return new IDVariant(-1L);
	}

	/** Find an object in the array
	 * @param value The object to find
	 * @return The index at which this object was found, or -1L if not found.
	 */
	public IDVariant FindObject(Object value){
		for(int i=0; i < arr.size(); i++) {
			Object o = arr.get(i);
			// Matches by equals, so the result depends on how each stored type defines equality.
			if(o!=null && o.equals(value))
				return new IDVariant(i);
		}
		return new IDVariant(-1L);
	}

	/** Get the data type of an array item
	 * @param Index The index to get the type of
	 * @return The data type that was stored. See IDMap.GetDataType 
	 */
	public IDVariant GetDataType(IDVariant Index){
		return new IDVariant(IDMap.GetDataType(arr.get(Index.intValue())));
	}
	
	public StringBuilder ToJSON(StringBuilder sb, ArrayList AlreadySeen) throws Exception{
		sb.append("[");
		for(int i=0; i<arr.size(); i++){
			if (i>0)
				sb.append(",");
			Object obj = arr.get(i);
			if (obj instanceof IDMap){
				// AlreadySeen holds the maps and arrays being written around this one, so only a
				// true cycle throws; the same object met twice side by side is written twice.
				if (AlreadySeen.indexOf(obj) != -1) // Check for circular references
					throw new Exception("Circular reference for array index " + i);
				AlreadySeen.add(obj);
				((IDMap)obj).ToJSON(sb, AlreadySeen);
				AlreadySeen.remove(obj);
			}
			else if (obj instanceof IDArray){
				if (AlreadySeen.indexOf(obj) != -1) // Check for circular references
					throw new Exception("Circular reference for array index " + i);
				AlreadySeen.add(obj);
				((IDArray)obj).ToJSON(sb, AlreadySeen);
				AlreadySeen.remove(obj);
			}
			else if (obj instanceof IDVariant)
				((IDVariant)obj).ToJSON(sb);
			else
				sb.append("null");
		}
		sb.append("]");
		return sb;
	}
}
