/*
 * A SimPart built with the type string "speedcontrol" that lets SimPart handle each parameter line
 * first, then reads the line as a whitespace-separated name and value and parses the value as a
 * double, using 0 when it is not numeric.
 */
package com.cyvotia.heli;

public class SpeedControl extends SimPart {
    
    public SpeedControl(String name) {
        super("speedcontrol",name);
    }
    
    @Override
    public void parseParamLine(String cmd){
        String nm="";
        double retVal=0d;
        super.parseParamLine(cmd);
        cmd=cmd.trim();

        //name,value
        String[] parts=cmd.split("\\s+");
        // Lines with fewer than two tokens, such as a bare name, stop here.
        if(parts.length <2)return ;
        String name=parts[0];
        String val=parts[1];
        
        retVal=0d;
        try{
            retVal=(new Double(val)).doubleValue();
            nm=val;
        }
        catch(Exception ee){
            if(nm.equals("undefined") == false)nm=val; //not a ref, it is a value
            retVal=0d;
        }
        
    }

    @Override
    public void writeParams(LogWriter wr){
        super.writeParams(wr);
    }
    
    

    
}
