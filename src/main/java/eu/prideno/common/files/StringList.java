package eu.prideno.common.files;

import eu.prideno.common.data.DateTime;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/** List of text lines, also usable as name-value pairs.
 *	The default charset is windows-1250.
 */
public class StringList implements AutoCloseable, Iterable<String> {
	
	/**
	 * Shared by every StringList created afterwards; an instance copies it once at construction,
	 * so a later setDefaultCharset leaves existing lists unchanged.
	 */
	private static Charset defaultCharset=Charset.forName("windows-1250");
	
	public static void setDefaultCharset(Charset charset) {
		defaultCharset=charset;
	}
	
	private static Charset getDefaultCharset() {
		return defaultCharset;
	}
		
	ArrayList<String> data=new ArrayList<>();
	
	String breakLine="\r\n";
	String nameValueSeparator="=";
	
	private Charset charset=getDefaultCharset();

	public void setText(String value) {
		// The break line is used as a regular expression by split, so a separator with regex
		// metacharacters does not match literally. Trailing empty lines are dropped, so
		// "a\r\n\r\n" gives just ["a"].
		String []parts=value.split(breakLine);
		data.clear();
		data.addAll(Arrays.asList(parts));
	}
	
	public String getText() {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<data.size();i++) {
			// The separator goes between lines only, so one line gives no break and an empty list
			// gives "".
			sb.append((i>0?breakLine:"") + data.get(i));
		}
		return sb.toString();
	}
	
	public void loadFromFile(String filename) throws IOException {
		loadFromFile(new File(filename));
	}
	
	public void loadFromFile(File file) throws IOException  {
		data.clear();
		try (FileInputStream fis=new FileInputStream(file)){
			loadFromStream(fis);
		}
	}

	public void loadFromFile(Path path) throws IOException  {
		data.clear();
		try (FileInputStream fis=new FileInputStream(path.toFile())){
			loadFromStream(fis);
		}
	}

	/**
	 * Compared with equals, so the BOM is stripped only when the list charset is UTF-8 itself;
	 * with any other charset the bytes stay in the text.
	 */
	Charset charsetForBomUTF8=Charset.forName("utf-8");
	
	public void loadFromStream(InputStream s) throws IOException  {	
		if(s==null) 
			throw new IOException("Input stream is not available");
		data.clear();
		String dataText;
		try (ByteArrayOutputStream baos=new ByteArrayOutputStream()) {
			byte[] buffer=new byte[1024]; 
			int bytesRead;
			// The loop reads until read returns -1; a zero-length read also ends it.
			while ((bytesRead=s.read(buffer))>0) {
				baos.write(buffer, 0, bytesRead);
			}
			byte []bytesOfData=baos.toByteArray();
			
			//detect BOM marker for UTF-8
			if(charset!=null && charset.equals(charsetForBomUTF8)) {
				//check byte markers for UTF-8 BOM
				if(baos.size()>=3) {
					// The UTF-8 BOM bytes EF BB BF are skipped by starting the decode at offset 3;
					// the length is the total minus 3.
					if(bytesOfData[0]==(byte)0xef && bytesOfData[1]==(byte) 0xbb && bytesOfData[2]==(byte) 0xbf) {
						dataText=new String(bytesOfData,3,baos.size()-3, charset);
					} else { //BOM marker not found, load normally
						dataText=new String(bytesOfData, charset);
					}
				} else {
					// data are less than 3 bytes anyway, cannot contain BOM marker, load normally
					dataText=new String(bytesOfData, charset);
				}
				
			} else {
				// This throws when charset has been set to null, whereas saveToFile falls back to
				// the platform charset.
				dataText=new String(bytesOfData, charset);
			}
		}
		// With any break line containing "\n", every CR is removed and the text is split on LF
		// alone, so CRLF, LF and stray CR files all load alike. Example: "a\r\nb\n" gives
		// ["a","b"].
		if(breakLine.contains("\n")) {
			dataText=dataText.replace("\r","");
			// Empty input leaves the list empty; without this guard split would add a single ""
			// line.
			if (!dataText.isEmpty()) {
				data.addAll(Arrays.asList(dataText.split("\n", -1)));
				// The break after the last line starts no further line; empty lines before it stay.
				if (dataText.endsWith("\n"))
					data.remove(data.size()-1);
			}
		} else {
			if (!dataText.isEmpty()) {
				data.addAll(Arrays.asList(dataText.split(breakLine, -1)));
				if (dataText.endsWith(breakLine))
					data.remove(data.size()-1);
			}
		}
	}
	
	public void saveToFile(String filename) throws IOException  {
		saveToFile(new File(filename));
	}
	
	/**	Save data to file, file encoding is defined at the charset property of string list.
	 * 	
	 * 	@param file
	 * 	@throws IOException	
	 */
	public void saveToFile(File file) throws IOException  {
		// Every line, the last included, is written with a trailing break line. Loading drops the
		// trailing empty piece, so a save and load round trip keeps the line count.
		try (OutputStreamWriter fr=new OutputStreamWriter(new FileOutputStream(file), charset!=null?charset:Charset.defaultCharset())){
			try(BufferedWriter bf=new BufferedWriter(fr)){
				for (String ln : data) {
					bf.write(ln+breakLine);
				}
			}
		} 
	}

	/**
	 * Save data to output stream. The charset of string list is used for text conversion.
	 *  
	 * @param os
	 * @throws IOException
	 */
	public void saveToStream(OutputStream os) throws IOException  {
		// Closing the writers also closes the caller's stream.
		try (
			OutputStreamWriter fr=new OutputStreamWriter(os, charset)){
			BufferedWriter bf=new BufferedWriter(fr);
			for (String ln : data) {
				bf.write(ln + breakLine);
			}
			// Flushes the buffered text into the writer before the try block closes it.
			bf.close();
		} 
	}
	
	public Charset getCharset() {
		return charset;
	}
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public String getBreakLine() {
		return breakLine;
	}

	public void setBreakLine(String breakLine) {
		this.breakLine = breakLine;
	}

	public String getNameValueSeparator() {
		return nameValueSeparator;
	}

	public void setNameValueSeparator(String nameValueSeparator) {
		this.nameValueSeparator = nameValueSeparator;
	}
	
	public String get(int index) {
		return data.get(index);
	}
	
	public void set(int index, String text) {
		data.set(index,text);
	}
	
	public int count() {
		return data.size();
	}
	
	public String[] getLines() {
		String []lines=new String[data.size()];
		for (int i=0; i<data.size(); i++) {
			lines[i]=data.get(i);
		}
		return lines;
	}

	@Override
	public void close() {
	}

	public void clear() {
		data.clear();
	}
	
	public String getValue(String name) {
		for (int i=0; i<count(); i++) {
			// Only the first separator splits, so the value can hold further separators. Names
			// match case-insensitively, the first match wins, and a missing name gives "" rather
			// than null.
			String []parts=get(i).split(getNameValueSeparator(), 2);
			
			if (parts.length>1) {
				if (parts[0].equalsIgnoreCase(name)) {
					return parts[1];
				}
			}					
		}
		return "";		
	}

	public String getValue(String name, String defaultValue) {
		String result=getValue(name);
		if(result==null || result.isEmpty())
			return defaultValue;
		else
			return result;		
	}

	public void setValue(String name, int value) {
		setValue(name, String.valueOf(value));		
	}
	
	public void setValue(String name, String value) {
		for (int i=0; i<count(); i++) {
			// As in getValue, only the first separator splits, so a line such as "a=" gives the
			// parts "a" and "" and is matched.
			String []parts=get(i).split(getNameValueSeparator(), 2);
			
			if (parts.length>1) {
				if (parts[0].equalsIgnoreCase(name)) {
					set(i, name+nameValueSeparator+value);
					return;
				}
			}					
		}
		// A name with no matching line is appended at the end of the list.
		data.add(name+nameValueSeparator+value);
	}

	public void add(String line) {
		data.add(line);
	}
	
	public void addText(String lines) {
		String []parts=lines.split(breakLine);
		data.addAll(Arrays.asList(parts));
	}
	
	public String getName(int index) {
		String line=data.get(index);
		String sep=getNameValueSeparator();
		// Unlimited split: "k=v=w" gives name "k", and a line "k=" gives one part, which the
		// endsWith check still reports as name "k".
		String []parts=line.split(sep);
		if (parts.length>1)
			return parts[0];
		else
		if (line.endsWith(sep))
			return parts[0];
		else
			return "";
	}
	
	public String getValueFromIndex(int index) {
		String line=data.get(index);
		String []parts=line.split(getNameValueSeparator(), 2);
		// Only the first separator splits, so "k=v=w" gives "v=w", as getValue does.
		if (parts.length>1)
			return parts[1];
		else
			return "";
	}

	@Override
	public Iterator<String> iterator() {
		return data.iterator();
	}

	public int getValueInt(String name) {
		// getValue returns "" for a missing name, so this throws NumberFormatException.
		return Integer.parseInt(getValue(name));
	}
	
	public boolean getValueBoolean(String name) {
		String v=getValue(name);
		return 	v.equalsIgnoreCase("t") || 
				v.equalsIgnoreCase("true") ||
				v.equalsIgnoreCase("1") ||
				v.equalsIgnoreCase("y") ||
				v.equalsIgnoreCase("yes");
	}

	public DateTime getValueDateTime(String name) {
		String v=getValue(name);
		return new DateTime(v);
	}

	public DateTime getValueDateTime(String name,DateTime defaultValue) {
		String v=getValue(name);
		if(v!=null && !v.isEmpty())
			return new DateTime(v);
		else
			return defaultValue;
	}

	public boolean getValueBoolean(String name, boolean defaultValue) {
		String v=getValue(name);
		if(v!=null && !v.isEmpty())
			return 	v.equalsIgnoreCase("t") || 
					v.equalsIgnoreCase("true") ||
					v.equalsIgnoreCase("1") ||
					v.equalsIgnoreCase("y") ||
					v.equalsIgnoreCase("yes");
		else
			return defaultValue;
	}

	public int getValueInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(getValue(name));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	public boolean isEmpty() {
		// A single blank or whitespace-only line also counts as empty; two or more lines never do.
		if (count()>1)
			return false;
		if (count()==0)
			return true;
		else
			return data.get(0).trim().isEmpty();
	}

	public void remove(int row) {
		data.remove(row);
	}

	public void remove(String line) {
		// Walks backwards so removals do not shift indexes that are yet to be visited.
		for (int i=count()-1; i>=0; i--) {
			if (data.get(i).equalsIgnoreCase(line)) {
				data.remove(i);
			}
		}
	}

	public boolean contains(String line) {
		for (String ln : data) {
			if (ln.equalsIgnoreCase(line))
				return true;
		}
		return false;
	}

	public void removeByName(String name) {
		for (int i=count()-1; i>=0; i--) {
			if (getName(i).equalsIgnoreCase(name)) {
				data.remove(i);
			}
		}
	}

	
	@SuppressWarnings("rawtypes")
	public void loadFromResource(Class aClass, String path) throws IOException {
		// A missing resource throws RuntimeException, not IOException. try-with-resources skips
		// closing a null stream.
		try (InputStream is = aClass.getResourceAsStream(path) ){
			if(is==null)
				throw new RuntimeException("File not found, "+path);
			loadFromStream(is);
		}
	}
	
	public StringList copy() {
		StringList sl=new StringList();
		sl.breakLine=breakLine;
		sl.charset=charset;
		sl.nameValueSeparator=nameValueSeparator;
		// A shallow clone; the strings are immutable, so the two lists are independent.
		sl.data=(ArrayList<String>)data.clone();
		return sl;
	}
	
	public void print() {
		forEach(t->System.out.println(t));
	}
	
	/**	Converts string list to map interface with name keys and value values. If names are found more often, duplicateAction parameter
	 * 	tells how to solve duplicate names.
	 * 
	 * @param onDuplicate
	 * @param onEmpty
	 * @param ignoreKeyCase - if compare keys by case insensitive way
	 * @return
	 */
	public Map<String,String> map(StringListDuplicateAction onDuplicate, StringListEmptyValueAction onEmpty, boolean ignoreKeyCase) {
		// With ignoreKeyCase, keys differing only by case collide, and the first spelling seen is
		// the one kept.
		Map<String,String> res=new TreeMap<>(ignoreKeyCase?String::compareToIgnoreCase:String::compareTo);
		int lengthSeparator=this.nameValueSeparator.length();
		for(int i=0;i<count();i++) {
			String ln=data.get(i);
			int separatorIndex=ln.indexOf(nameValueSeparator);
			String key;
			String value;
			
			// A separator at index 0 also counts as no key, so the whole line, "=v" for example,
			// becomes the key.
			if(separatorIndex<=0) {
				//no value set on the key
				switch (onEmpty) {
				case AddEmpty:
					key=ln;
					value="";
					break;
				// AddNull stores "" just as AddEmpty does.
				case AddNull:
					key=ln;
					value="";
					break;
				case ThrowError:
					throw new StringListError("Empty value on key '"+ln+"'");
				default:
					continue;
				}
			} else {
				key=ln.substring(0,separatorIndex);
				value=ln.substring(separatorIndex+lengthSeparator,ln.length());
			}
			// adding to map
			String old=res.get(key);
			// Relies on stored values never being null; every branch above puts a non-null string.
			if(old==null) {
				//not found in dictionary, add new
				res.put(key, value);
			}else {
				//found in dictionary, use duplicate action resolve to solve strategy
				switch (onDuplicate) {
				case Replace:
					res.put(key, value);
					break;
				case ThrowError:
					throw new StringListError("Duplicate value on key '"+key+"'");
				// Any other action keeps the first value seen.
				default:
					break;
				}
			}
		}
		return res;
	}
	
	/** Makes forEach for method BiConsumer.
	 * 
	 * @param action
	 */
	public void forEachKey(BiConsumer<String,String> action) {
		int lengthSeparator=this.nameValueSeparator.length();
		for(int i=0;i<count();i++) {
			String ln=data.get(i);
			int separatorIndex=ln.indexOf(nameValueSeparator);

			// As in map, a line starting with the separator is passed whole as the key with an
			// empty value.
			if(separatorIndex<=0) {
				//no value set on the key
				action.accept(ln, "");
			} else {
				String key=ln.substring(0,separatorIndex);
				String value=ln.substring(separatorIndex+lengthSeparator,ln.length());
				action.accept(key, value);
			}
		}
	}
	
	/** compare only data
	 * 
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StringList) {
			StringList sl=(StringList) obj;
			// Key and value are compared case-sensitively, each list splitting on its own
			// separator; hashCode therefore hashes the keys alone.
			return equals(sl,true,false);
		}			
		else 
			return super.equals(obj);
		
	}

	@Override
	public int hashCode() {
		int h=1;
		for (String ln : data) {
			int separatorIndex=ln.indexOf(nameValueSeparator);
			h=31*h+(separatorIndex<0?ln:ln.substring(0,separatorIndex)).hashCode();
		}
		return h;
	}
	
	/** Compare two string lists
	 * 
	 * @param sl
	 * @param compareKeyValues - if false comparision is made line by line on whole lines
	 * @param ignoreKeyCase
	 * @return
	 */
	public boolean equals(StringList sl, boolean compareKeyValues, boolean ignoreKeyCase) {
		if(sl.count()!=count()) return false;
		
		Comparator<String> c=ignoreKeyCase?String::compareToIgnoreCase:String::compareTo;
		int lengthSeparator=this.nameValueSeparator.length();
		int lengthSeparator2=sl.nameValueSeparator.length();
		
		for(int i=0;i<count();i++) {
			// In whole-line mode the separators are not taken into account; "a=b" and "a:b"
			// differ.
			if(compareKeyValues==false) {
				//compare data immediately
				if(c.compare(data.get(i), sl.data.get(i))!=0)
					return false;
				
			} else {
				//split key and value and compare separately
				
				//processing first string list, extract key and value
				String ln=data.get(i);
				int separatorIndex=ln.indexOf(nameValueSeparator);
				String key, value;
				// Unlike map, a separator at index 0 splits here, which gives an empty key.
				if(separatorIndex<0) {
					//no value set on the key
					key=ln;
					value="";
				} else {
					key=ln.substring(0,separatorIndex);
					value=ln.substring(separatorIndex+lengthSeparator,ln.length());
				}
				//processing second string list, extract key and value
				String ln2=sl.data.get(i);
				separatorIndex=ln2.indexOf(sl.nameValueSeparator);
				String key2, value2;
				if(separatorIndex<0) {
					//no value set on the key
					key2=ln2;
					value2="";
				} else {
					key2=ln2.substring(0,separatorIndex);
					// Each side uses its own separator length, so "xx=" and "xx:" compare equal.
					value2=ln2.substring(separatorIndex+lengthSeparator2,ln2.length());
				}
				// compare keys
				if(c.compare(key, key2)!=0)
					return false;
				//compare values
				if(c.compare(value, value2)!=0)
					return false;
				
			}
		}
				
		return true;
	}
	
	/**
	 * The asserts only run with -ea. The test creates its file in the working directory.
	 */
	public static void main(String[] args) throws IOException {
		{
			StringList sl=new StringList();
			sl.add("");
			sl.add("x");
			sl.add("xx=");
			sl.add("xxx=yyy");
			
			assert sl.count()==4;
			assert sl.getValue("xxx").equals("yyy");
			assert sl.getValue("x").isEmpty();
			
			//forEach and forEachKey
			{
				StringList copy=new StringList();
				// Rebuilding with "=" reproduces "x" as "x=", which still compares equal because
				// both give value "".
				sl.forEachKey((t,u)-> copy.add(t+"="+u));
				assert sl.equals(copy, true, false);
			}
			
			//equals
			{
				StringList empty=new StringList();
				assert sl.equals(empty, true, false)==false;
			}
			
			//equals with different name value separator
			{
				StringList otherSeparator=new StringList();
				otherSeparator.setNameValueSeparator(":");
				otherSeparator.add("");
				otherSeparator.add("x");
				otherSeparator.add("xx:");
				otherSeparator.add("xxx:yyy");					
				assert sl.equals(otherSeparator, false, false)==false;
				assert sl.equals(otherSeparator, true, false)==true;
								
				//ignore case following
				sl.add("xXx=zzz");
				otherSeparator.add("xXx:zzz");
				
				assert sl.equals(otherSeparator, false, false)==false;
				assert sl.equals(otherSeparator, true, false)==true;
				assert sl.equals(otherSeparator, false, true)==false;
				assert sl.equals(otherSeparator, true, true)==true;
				
				
			}
			//equals with different upper case and lower case
			{
				StringList otherCase=new StringList();
				sl.add("");
				sl.add("X");
				sl.add("xX=");
				sl.add("xxX=yyy");
				sl.add("xXX=zzz");
				
				// otherCase is empty, so the size check alone makes this false.
				assert sl.equals(otherCase, true, false)==false;
			}
		}
		
		//equals with different case and different size
		{
			StringList a = new StringList();
			a.add("a");
			a.add("b");
			StringList b = new StringList();
			b.add("a");
			b.add("b");
			b.add("c");
			assert a.equals(b, true, false)==false;
			assert a.equals(b, false, false)==false;
			assert a.equals(b, true, true)==false;
			assert a.equals(b, false, true)==false;
			
			a.add("c");
			assert a.equals(b, true, false)==true;
			assert a.equals(b, false, false)==true;
			assert a.equals(b, true, true)==true;
			assert a.equals(b, false, true)==true;
			
			a.add("D");
			b.add("d");
			assert a.equals(b, true, false)==false;
			assert a.equals(b, false, false)==false;
			assert a.equals(b, true, true)==true;
			assert a.equals(b, false, true)==true;
			
		}
		
		//save/load with different case and different size
		{
			String fileName="string-list-test.txt";
			File file=new File(fileName);
			file.deleteOnExit();
			StringList sl=new StringList();
			sl.add("");
			sl.add("x");
			sl.add("xx=");
			sl.add("xxx=yyy");
			sl.add("xXx=zzz");
			sl.add("");
			sl.add("X");
			sl.add("xX=");
			sl.add("xxX=yyy");
			sl.add("xXX=zzz");
			{
				sl.saveToFile(file);
				assert file.exists();
				StringList loaded=new StringList();
				loaded.loadFromFile(file);
				
				assert sl.equals(loaded);
				assert sl.equals(loaded, true, false);
				assert sl.equals(loaded, false, false);
				assert sl.equals(loaded, true, true);
				assert sl.equals(loaded, false, true);
			}
			//save/load by filename
			{
				sl.add("y=x");
				sl.saveToFile(fileName);
				StringList loaded=new StringList();
				loaded.loadFromFile(fileName);
				
				assert sl.equals(loaded);
				assert sl.equals(loaded, true, false);
				assert sl.equals(loaded, false, false);
				assert sl.equals(loaded, true, true);
				assert sl.equals(loaded, false, true);
			}
		}


	}

	public void addAll(StringList lines) {
		data.addAll(lines.data);
		
	}
}
