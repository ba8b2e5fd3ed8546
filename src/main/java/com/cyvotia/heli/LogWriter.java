package com.cyvotia.heli;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Without a writer, text is buffered. write() accumulates text into pending, and writeLine()
 * queues pending plus its text as one line. getLines returns the queue in order.
 */
public class LogWriter {
   PrintWriter writer=null;
   Vector lines=new Vector();
   int lineCount=0;
   
   public LogWriter(String fileName) {
      name =fileName;
      }
   String name ="none";
   public void setWriter(PrintWriter writer) {
      this.writer=writer;
      }
   
   /**
    * Writes a text line to the writer, or queues it (with any pending text)
    * when no writer is set; queued lines are returned by getLines.
    **/
   public void writeLine(String text){
      if(writer!=null){
         writer.println(text);
         }
      else {String s=pending+text;
            lines.add(lineCount,s);
            lineCount++;
            pending="";
            }
      }
   
   String pending ="";
   public void write(String text){
      if(writer!=null){
         writer.print(text);
         }
      else {pending+=text;
      }
      }
   
   public String[] getLines(){
      String[] outputLines=new String[lines.size()];

      for(int i=0;i<lines.size();i++){
         outputLines[i]=(String)lines.get(i);
         }
      return outputLines;
      }
}
