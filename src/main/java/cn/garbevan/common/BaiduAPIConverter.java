package cn.garbevan.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;

public class BaiduAPIConverter{

    final static String TAG = "baidu.nexts";
    
    /*
    *返回转换后的百度坐标，转换失败时返回null
   */
public static GeoLatLng exec( double lng,double lat)     {
	   GeoLatLng LatLng=null;
	   BufferedReader l_reader = null;
	   try {	
	

		   // Longitude goes into the x parameter and latitude into y, in the order exec takes
		   // them.
		   URL l_url = new URL(System.getProperty("nexts.converter", "http://localhost:8085") + "/ag/coord/convert?from=0&to=4&x="+lng+"&y="+lat);
	       URLConnection l_connection = l_url.openConnection();	 
	       // Enabling output and then writing nothing sends the request with an empty body before
	       // the reply is read.
	       l_connection.setDoOutput(true);
	       OutputStreamWriter osw = new OutputStreamWriter(l_connection.getOutputStream(), "utf-8"); 
	       osw.flush();
	       osw.close();

	       InputStream l_urlStream = l_connection.getInputStream();
	       l_reader = new BufferedReader(new InputStreamReader(l_urlStream));
	       String sCurrentLine = "";
	       String sTotalString = "";
	       // Non-empty lines are joined without separators, so a reply spread over several lines
	       // is parsed as one string.
	       while ((sCurrentLine = l_reader.readLine()) != null){
	    	      if (!sCurrentLine.equals("")){
	    	        sTotalString += sCurrentLine;
	    	      }
	    	 }  
	       
	       Log.d(TAG,sTotalString);
          //去除首尾的大括号
	       sTotalString = sTotalString.substring(1, sTotalString.length()-1);
		  Log.d(TAG,sTotalString);

		  // Splitting on every comma only works while no value contains a comma. A reply with any
		  // field count other than three falls through, and exec returns null.
		  String pairs[]=sTotalString.split("\\,"); //1.逗号分隔  
	    
		  if(pairs.length==3)
		  {
			   String resultCode=pairs[0].split("\\:")[1]; //取出第一个键的值，即转换结果码
			   			 
			   // The code is compared as raw text, so a quoted "0" does not count as success.
			   if(resultCode.equals("0"))  //转换成功
			   {
				   String mapX=pairs[1].split("\\:")[1];//取出百度的经线值
				   String mapY=pairs[2].split("\\:")[1];//取出百度的纬线值
				   			
					//去除首尾的引号符号 即双引号
					 mapX=mapX.substring(1, mapX.length()-1);
					 //去除首尾的引号符号 即双引号
					 mapY=mapY.substring(1,mapY.length()-1);
	
					 //base64解码
					  
					 String x= new String(Base64.decodeBase64(mapX));
					 String y= new String(Base64.decodeBase64(mapY));
					 
					 //用解码后的纬度和经度构造坐标
					  LatLng=new GeoLatLng(Double.parseDouble(y),Double.parseDouble(x));
					  
					  Log.d(TAG,x+","+y);
			   }
		  }
	}catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			// closing the reader closes the connection's stream too
			if (l_reader != null)
				try {
					l_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	 
	       // Null after an I/O error, an empty or malformed reply, a reply without three fields, or a
	       // non-zero result code.
	       return LatLng;
    }
     
   //测试
	public static void main(String[] args) throws IOException {				 
	    	// The returned coordinate is discarded; only the log lines in exec show the outcome.
	    	BaiduAPIConverter.exec(116.315002441402857,40.006434917448786);
	}
}
