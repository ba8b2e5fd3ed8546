/*
 * Part that copies one channel from each of two other ControlInput2 sources and offers the copies
 * as its own channels 1 and 2. Parameter lines name each source by name and type, along with the
 * channel to read from it. connectInputs picks the matching sources from a list, and each
 * setSimContext call samples both into output1Value and output2Value, which readChannel returns.
 */
package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;

/**
 * <p>Implement a simmixer</p>
 * <p><strong>Filename:   SimMixer.java</strong></p>
 */
public class SimMixer extends SimPart implements ControlInput2 {

    float input1Channel = 1.0f;
    String input1Name = "none";
    String input1Type = "none";
    float output1Value = 0.0f;
    float input2Channel = 1.0f;
    String input2Name = "none";
    String input2Type = "none";
    float output2Value = 0.0f;
    ControlInput2 input1Source = null;
    ControlInput2 input2Source = null;

    public SimMixer(String fileName) {
        super("mixer", fileName);
    }

    @Override
    public void setSimContext(PlaneModel plane) {
          // Nothing is sampled until both sources are connected; until then the outputs keep their
          // last values, which start at 0.
          if (input1Source == null) return;
          if (input2Source == null) return;
          output1Value = this.input1Source.readChannel(input1Channel);
          output2Value = this.input2Source.readChannel(input2Channel);
    }
    public float getScale() {
        return 0;
    }
	public float readChannel(float channelNumber) {
		// Exact comparison: only 1 and 2 select an output, and any other channel number reads 0.
		if (channelNumber == 1) return output1Value;
		if (channelNumber == 2) return output2Value;
		return 0;
	}
	public void connectInputs(ControlInput2[] sources) {

	   int count = 0;
	   if (sources == null) return;
	   // A source must match both name and type; when several match, the last one in the array
	   // wins, and one source may feed both inputs.
	   for( count = 0; count < sources.length; count++) {
		   ControlInput2 item = sources[count];
		   if (item.getChannelName().equals(input1Name) &&
			   item.getChannelType().equals(input1Type)) {
			   input1Source = item;
		   }
		   if (item.getChannelName().equals(input2Name) &&
			   item.getChannelType().equals(input2Type)) {
			   input2Source = item;
		   }

	   }
	}
	@Override
	public void parseParamLine(String paramLine) {
		super.parseParamLine(paramLine);
		try {
		System.out.println("SimMixers: readParams: part name=" + this.getChannelName());
                String[] parts = paramLine.trim().split("\\s+");
                String lbl = null;
                String value = null;

                if (parts.length < 2) return;
                lbl = parts[0];

                value = parts[1];
                // Stays 0 when the value is not a number, so a bad channel entry sets that channel
                // to 0.
                Double ddouble = new Double(0);
                try {
                    ddouble = new Double(value);
                }
                catch(Exception e) {


                }

                // The keys are spelled input1Chanel and input2Chanel here and in writeParams, so
                // parameter files must use that spelling.
                if (lbl.equals("input1Chanel")) {
                    this.input1Channel = ddouble.floatValue();
                }
                if (lbl.equals("input1Name")) {
                    this.input1Name = value;

                }
		if (lbl.equals("input1Type")) {
                    this.input1Type = value;

                }
                if (lbl.equals("input2Chanel")) {
                    this.input2Channel = ddouble.floatValue();
                }
                if (lbl.equals("input2Name")) {
                    this.input2Name = value;

                }
		if (lbl.equals("input2Type")) {
                    this.input2Type = value;

                }
		}
		catch (Exception e1) {
		   e1.printStackTrace();
                   System.out.println(e1);
		}
	}
	/**
	 * write the parameters
	 * @param writer LogWriter
	 */
	@Override
	public void writeParams(LogWriter writer) {
		super.writeParams(writer);
		// Writes the same keys that parseParamLine reads, so a saved mixer reloads with the same
		// settings.
		writer.writeLine("input1Chanel " + input1Channel);
		writer.writeLine("input1Name " + this.input1Name);
		writer.writeLine("input1Type " + this.input1Type);
		writer.writeLine("input2Chanel " + input2Channel);
		writer.writeLine("input2Name " + this.input2Name);
		writer.writeLine("input2Type " + this.input2Type);



	}




}
