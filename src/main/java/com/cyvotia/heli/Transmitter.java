package com.cyvotia.heli;

import com.cyvotia.control.GamePadControl;
import com.cyvotia.plane.PlaneModel;

/**
 * This class represents a transmitter. The transmiter model is 0=raw tx data,
 * 1=heli, 2=plane model.
 * 
 */

public class Transmitter extends SimPart implements ControlInput2 {

	/** input type 0=raw tx data, 1=heli, 2=plane model */
	float txModel = 0;

	/**
	 * This stays null until setSimContext runs, and readChannel returns 0 while it is null.
	 */
	GamePadControl model = null;

	/** 1 = take the values from the externally provided overrides */
	float modelMode = 0;

	/** between -1,1 for pitch stick input curve */
	private float pitchCurveNormal[] = {-1,-0.5f,0,0.5f,1};

	/** between -1,1 for pitch stick input curve */
	private float pitchCurveIdleUp[] = {-1,-0.5f,0,0.5f,1};

	/** between -1,1 for pitch stick input curve */
	private float pitchCurveThrottleHold[] = {-1,-0.5f,0,0.5f,1};

	/** between -1,1 for throttle stick input curve */
	private float throttleCurveNormal[] = {-1,-0.5f,0,0.5f,1};

	/** between -1,1 for throttle stick input curve */
	private float throttleCurveIdleUp[] = {-1,-0.5f,0,0.5f,1};

	/** between -1,1 for throttle stick input curve */
	private float throttleCurveThrottleHold[] = {-1,-0.5f,0,0.5f,1};

	/**
	 * The tail curves default to all zeros, so they add no tail offset until configured.
	 */
	private float tailPitchCurveNormal[] = {0,0,0,0,0};
	private float tailPitchCurveIdleUp[] = {0,0,0,0,0};
	private float tailPitchCurveThrottleHold[] = {0,0,0,0,0};

	float trim1 = 0;
	float trim2 = 0;
	float trim3 = 0;
	float trim4 = 0;
	float trim5 = 0;
	float trim6 = 0;
	float trim7 = 0;
	float trim8 = 0;

	float expo1 = 0; // default is linear 
	float expo2 = 0; 
	float expo3 = 0;
	float expo4 = 0;
	float expo5 = 0;
	float expo6 = 0;
	float expo7 = 0;
	float expo8 = 0;

	float rate1 = 1;
	float rate2 = 1;
	float rate3 = 1;
	float rate4 = 1;
	float rate5 = 1;
	float rate6 = 1;
	float rate7 = 1;
	float rate8 = 1;


	public Transmitter(String n)
	{
		super("transmiter",n);
	}



	/**
	 * Use this as a scaling factor for the control input. The number of
	 * float channels to send out to the plane model.
	 */
	public float getScale()
	{
		// Eight channels are reported, matching channels 1..8 in readChannel.
		return 8;
	}
	
	/**
	 * pick up the control data and the mode from the simulation
	 */
	@Override
	public void setSimContext(PlaneModel simulation)
	{
		// Both values are refreshed on every context update. modelMode comes from targetRoll, and
		// only a value of exactly 1 selects the override paths.
		model = simulation.simulation.dataTask;
		modelMode = simulation.simulation.targetRoll;
	}
	
	@Override
	public void attachSimContext(PlaneModel simulation)
	{
		
	}

	/**
	 * translate the input into an exponential curve
	 * @param expo -1 to 1
	 * @param n between -1 to +1
	 * @return curved value with the sign of n
	 */
	public static float expoCurve(float expo, float n) {

		// Works on the magnitude and restores the sign at the end. For expo > 0 the result is
		// |n|^(1-expo): expo 0.5, n 0.25 gives 0.5, which raises small inputs. For expo <= 0 it is
		// |n|^(1/(1+expo)): expo -0.5, n 0.25 gives 0.0625, which softens the centre. expo 0 is
		// linear.
		float out = n;
		
		float inSign = 1f;
		
		// strip the sign 
		if (out < 0) {
			inSign = -1f;
			out = -out;
		}

		//
		if (expo > 0)
		{
			// The clamp at ±0.95 keeps the exponent between 0.05 and 20. Only the local copy of
			// expo changes.
			if (expo >= 0.95f) expo = 0.95f;
			out = (float) Math.exp((1f-expo) * Math.log(out));
			// out != out is true only for NaN. The magnitude of n is restored, so the call returns
			// n.
			if (out != out)  out = n * inSign; // NaN check
		}
		else
		{
			if (expo < -0.95f) expo = -0.95f; // limit expo
			out = (float) Math.exp(Math.log(out) / (1f + expo));
			if (out != out)  out = n * inSign; // NaN check
		}

		return out*inSign;
	}

	/**
	 * Apply trim , expo curve and rates to a stick channel
	 * @param value input stick axis value
	 * @param trim trim value
	 * @param expo expo curve
	 * @param rate adjust the ATV, range travel, limited to 150%
	 * @return processed input value
	 */
	private float mixValue(float value, float trim, float expo, float rate)
	{

		float retVal = 0;

		// The order is curve, then trim, then clip to ±1, then rate. So the rate scales the
		// clipped value: value 0.8, expo 0, trim 0.3 gives 1.1, clipped to 1, and rate 1.2 gives
		// 1.2.
		value = expoCurve(expo, value) + trim;

		// clip
		if (value > 1f)
			value = 1f;
		if (value < -1f)
			value = -1f;

		// limit the rate to 150%
		if (rate > 1.5f) rate = 1.5f;
		// A negative rate becomes 0, which silences the channel. The result always lies within
		// ±1.5.
		if (rate < 0f) rate = 0f;

		retVal = value * rate;

		// return the result
		return retVal;
	}

	/**
	 * set the trim for the value that you want sent to the model output
	 * 
	 * @param channel
	 *            = 1..8
	 * @param trim
	 *            value between -1.0 and 1.0
	 */
	public void setTrim(int channel, float trim)
	{
		// Channels outside 1..8 are ignored. The trim is stored unchecked, and mixValue clips
		// after adding it.
		if (channel == 1) {
			trim1 = trim;
		}

		if (channel == 2) {
			trim2 = trim;
		}

		if (channel == 3) {
			trim3 = trim;
		}

		if (channel == 4) {
			trim4 = trim;
		}

		if (channel == 5) {
			trim5 = trim;
		}

		if (channel == 6) {
			trim6 = trim;
		}

		if (channel == 7) {
			trim7 = trim;
		}

		if (channel == 8) {
			trim8 = trim;
		}
	}

	/**
	 * get the trim value for this channel
	 * 
	 * @param channel = 1..8
	 * @return value between -1.0 and 1.0
	 */
	public float getTrim(int channel)
	{
		if (channel == 1) { return trim1; }
		if (channel == 2) { return trim2; }
		if (channel == 3) { return trim3; }
		if (channel == 4) { return trim4; }
		if (channel == 5) { return trim5; }
		if (channel == 6) { return trim6; }
		if (channel == 7) { return trim7; }
		if (channel == 8) { return trim8; }
		return 0;
	}

	/**
	 * set the exponential response for a channel
	 * 
	 * @param channel = 1..8
	 * @param expo between -1.0 : 1.0
	 */
	public void setExpo(int channel, float expo)
	{
		if (channel == 1) { expo1 = expo; }
		if (channel == 2) { expo2 = expo; }
		if (channel == 3) { expo3 = expo; }
		if (channel == 4) { expo4 = expo; }
		if (channel == 5) { expo5 = expo; }
		if (channel == 6) { expo6 = expo; }
		if (channel == 7) { expo7 = expo; }
		if (channel == 8) { expo8 = expo; }
	}

	/**
	 * get the exponential response for a channel
	 * 
	 * @param channel = 1..8
	 * @return value between -1.0 and 1.0 means between -100% and 100%
	 */
	public float getExpo(int channel) {
		if (channel == 1) { return expo1; }
		if (channel == 2) { return expo2; }
		if (channel == 3) { return expo3; }
		if (channel == 4) { return expo4; }
		if (channel == 5) { return expo5; }
		if (channel == 6) { return expo6; }
		if (channel == 7) { return expo7; }
		if (channel == 8) { return expo8; }
		return 0;
	}

	/**
	 * The rate is stored unclamped. It is limited to 0..1.5 only inside mixValue, so getRate can
	 * return values outside that range.
	 */
	public void setRate(int channel, float rate)
	{
		if (channel == 1) { rate1 = rate; }
		if (channel == 2) { rate2 = rate; }
		if (channel == 3) { rate3 = rate; }
		if (channel == 4) { rate4 = rate; }
		if (channel == 5) { rate5 = rate; }
		if (channel == 6) { rate6 = rate; }
		if (channel == 7) { rate7 = rate; }
		if (channel == 8) { rate8 = rate; }
	}

	/**
	 * get the rate for a channel 0.0 - 1.5 means 0% to 150% percent
	 * 
	 * @param channel = 1..8
	 * @return rate
	 */
	public float getRate(int channel)
	{
		if (channel == 1) { return rate1; }
		if (channel == 2) { return rate2; }
		if (channel == 3) { return rate3; }
		if (channel == 4) { return rate4; }
		if (channel == 5) { return rate5; }
		if (channel == 6) { return rate6; }
		if (channel == 7) { return rate7; }
		if (channel == 8) { return rate8; }
		return 0;
	}

	/**
	 * read the output of a channel
	 */
	public float readChannel(float channel)
	{
		// txModel and channel are matched by exact float equality. A txModel other than 0, 1 or 2
		// yields 0.
		if (model == null) { return 0; }

		float retVal = 0;

		// change the heli model into a plane model
		// roll,pitch,throttle,yaw,...

		// 0=raw tx data
		if (txModel == 0)
		{
			// Raw mode ignores the overrides and the curves.
			if (channel == 1) { return mixValue(model.aileron, trim1, expo1, rate1); }
			if (channel == 2) { return mixValue(model.elevator, trim2, expo2, rate2); }
			if (channel == 3) { return mixValue(model.throttle, trim3, expo3, rate3); }
			if (channel == 4) { return mixValue(model.rudder, trim4, expo4, rate4); }
			if (channel == 5) { return mixValue(model.holdSwitchValue, trim5, expo5, rate5); }
			if (channel == 6) { return mixValue(model.gearSwitchValue, trim6, expo6, rate6); }
			if (channel == 7) { return mixValue(model.idleSwitchValue, trim7, expo7, rate7); }
			if (channel == 8) { return mixValue(model.idleSwitchAltValue, trim8, expo8, rate8); }
		}

		// 1=helicopter model
		if (txModel == 1)
		{
			if (channel == 1)
			{
				float temp1 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					// Override values bypass trim, expo and rate.
					temp1 = model.aileronFallback;
				}
				else
				{
					temp1 = mixValue(model.aileron, trim1, expo1, rate1);
				}

				return temp1;
			}
			if (channel == 2)
			{
				float temp2 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					temp2 = model.elevatorFallback;
				}
				else
				{
					temp2 = mixValue(model.elevator, trim2, expo2, rate2);
				}

				return temp2;
			}

			if (channel == 3)
			{
				float temp3 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					// use the collective value
					temp3 = curveOutput(model.throttleFallback,0);
				}
				else
				{
					// The throttle stick goes through the active throttle curve first. Trim, expo
					// and rate then shape the curve output.
					temp3 = mixValue(curveOutput(model.throttle,0), trim3, expo3, rate3);
				}

				return temp3;
			}
			
			if (channel == 4)
			{
				float temp4 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					// Yaw adds the tail pitch curve, driven by collective or throttle. In the
					// mixed path, trim, expo and rate apply to that sum.
					temp4 = model.rudderFallback + curveOutput(model.throttleFallback,2);
				}
				else
				{
					temp4 = mixValue(model.rudder + curveOutput(model.throttle,2), trim4, expo4, rate4);
				}

				return temp4;
			}

			if (channel == 5)
			{
				// Channels 5, 7 and 8 always read 0 in heli mode.
				return 0;
			}

			if (channel == 6)
			{
				float temp6 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					// use the collective value
					temp6 = curveOutput(model.throttleFallback,1);
				}
				else
				{
					// Channel 6 carries the pitch curve of the throttle stick.
					temp6 = mixValue(curveOutput(model.throttle,1), trim6, expo6, rate6);
				}

				return temp6;
			}

			if (channel == 7) { return 0; }
			if (channel == 8) { return 0; }
		}

		// 2=plane model
		if (txModel == 2)
		{
			if (channel == 1)
			{
				float temp1 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					temp1 = model.aileronFallback;
				}
				else
				{
					temp1 = mixValue(model.aileron, trim1, expo1, rate1);
				}

				return temp1;
			}

			if (channel == 2)
			{
				float temp2 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					temp2 = model.elevatorFallback;
				}
				else
				{
					temp2 = mixValue(model.elevator, trim2, expo2, rate2);
				}

				return temp2;
			}
			
			if (channel == 3)
			{
				float temp3 = 0;
				
				// check for externally provided override
				if (modelMode == 1)
				{
					temp3 = curveOutput(model.throttleFallback,0);
				}
				else
				{
					temp3 = mixValue(curveOutput(model.throttle,0), trim3, expo3, rate3);
				}

				return temp3;
			}

			if (channel == 4)
			{
				float temp4 = 0;
				// check for externally provided override
				if (modelMode == 1)
				{
					temp4 = model.rudderFallback;
				}
				else
				{
					temp4 = mixValue(model.rudder, trim4, expo4, rate4);
				}

				return temp4;
			}

			if (channel == 7)
			{
				float temp7 = 0;
				// check for externally provided override
				if (modelMode == 1)
				{
					temp7 = model.throttleHoldFallback;
				}
				else
				{
					// Channels 7 and 8 pass the throttle hold and idle-up switch positions through
					// mixValue. Channels 5 and 6 fall to the default 0.
					temp7 = mixValue(model.throttleHoldSwitch, trim7, expo7, rate7);
				}

				return temp7;
			}

			if (channel == 8)
			{
				float temp8 = 0;

				// check for externally provided override
				if (modelMode == 1)
				{
					temp8 = model.aileronSwitchFallback;
				}
				else
				{
					temp8 = mixValue(model.aileronSwitch, trim8, expo8, rate8);
				}

				return temp8;
			}

			// default return value
			return 0;
		}

		// Only reached in raw mode with a channel outside 1..8, and returns 0.
		return retVal;
	}

	/** the curve look-up, SimPart's interpolateTable over -1..1 */
	float interpolateCurve(float input, float curve[]) { return interpolateTable(input, curve); }

	/**
	 * translate the collective input into an adjusted throttle or pitch curve
	 * 
	 * curve mode 0 = throttle curve 1 = pitch 2 = tail pitch
	 * 
	 * @param input
	 * @param curveMode 0 = throttle, 1 = pitch, 2 = tail pitch
	 * @return the curve output
	 */
	float curveOutput(float input, float curveMode)
	{
		// Throttle hold takes priority over idle-up (aileronSwitch). Both switches must be exactly
		// 1f. A curveMode outside 0..2 returns 0. model must be non-null, which readChannel checks
		// before calling.
		if (model.throttleHoldSwitch == 1f)
		{
			if (curveMode == 0) {
				return interpolateCurve(input, throttleCurveThrottleHold);
			}
			if (curveMode == 1) {
				return interpolateCurve(input, pitchCurveThrottleHold);
			}
			if (curveMode == 2) {
				return interpolateCurve(input, tailPitchCurveThrottleHold);
			}
		}
		else if (model.aileronSwitch == 1f)
		{
			if (curveMode == 0) {
				return interpolateCurve(input, throttleCurveIdleUp);
			}
			if (curveMode == 1) {
				return interpolateCurve(input, pitchCurveIdleUp);
			}
			if (curveMode == 2) {
				return interpolateCurve(input, tailPitchCurveIdleUp);
			}
		}
		else // cruise
		{
			if (curveMode == 0) {
				return interpolateCurve(input, throttleCurveNormal);
			}
			if (curveMode == 1) {
				return interpolateCurve(input, pitchCurveNormal);
			}
			if (curveMode == 2) {
				return interpolateCurve(input, tailPitchCurveNormal);
			}
		}
		
		return 0;
	}

	/**
	 * parse the Transmitter part parameters
	 */
	@Override
	public void parseParamLine(String inLine)
	{
		super.parseParamLine(inLine);

		String line = inLine.trim();
		String lineArray[] = line.split("\\s+");
		if (lineArray.length < 2)
			return;

		String key = lineArray[0];
		String val = lineArray[1];

		// A value that is not a number becomes 0. For example, a bad "rate3" value silences
		// channel 3 through mixValue.
		Double valD = new Double(0);
		try {
			valD = new Double(val);
		} catch (Exception te) {
		}

		// Curve points
		if (key.equals("pitchCurveNormal"))  pitchCurveNormal = parseFloatArray(lineArray, pitchCurveNormal); 
		if (key.equals("pitchCurveThrottleHold"))  pitchCurveThrottleHold = parseFloatArray(lineArray, pitchCurveThrottleHold); 
		if (key.equals("pitchCurveIdleUp"))  pitchCurveIdleUp = parseFloatArray(lineArray, pitchCurveIdleUp);
		if (key.equals("throttleCurveNormal"))  throttleCurveNormal = parseFloatArray(lineArray,throttleCurveNormal);
		if (key.equals("throttleCurveThrottleHold"))  throttleCurveThrottleHold = parseFloatArray(lineArray,throttleCurveThrottleHold);
		if (key.equals("throttleCurveIdleUp"))  throttleCurveIdleUp = parseFloatArray(lineArray,throttleCurveIdleUp);
		if (key.equals("tailPitchCurveNormal"))  tailPitchCurveNormal = parseFloatArray(lineArray,tailPitchCurveNormal);
		if (key.equals("tailPitchCurveThrottleHold"))  tailPitchCurveThrottleHold = parseFloatArray(lineArray,tailPitchCurveThrottleHold);
		if (key.equals("tailPitchCurveIdleUp"))  tailPitchCurveIdleUp = parseFloatArray(lineArray,tailPitchCurveIdleUp);
	
		// txmodel
		if (key.equals("txmodel"))  txModel = valD.floatValue();
		if (key.equals("trim1"))  trim1 = valD.floatValue(); 
		if (key.equals("trim2"))  trim2 = valD.floatValue();
		if (key.equals("trim3"))  trim3 = valD.floatValue();
		if (key.equals("trim4"))  trim4 = valD.floatValue();
		if (key.equals("trim5"))  trim5 = valD.floatValue();
		if (key.equals("trim6"))  trim6 = valD.floatValue();
		if (key.equals("trim7"))  trim7 = valD.floatValue();
		if (key.equals("trim8"))  trim8 = valD.floatValue();
		
		if (key.equals("expo1"))  expo1 = valD.floatValue();
		if (key.equals("expo2"))  expo2 = valD.floatValue();
		if (key.equals("expo3"))  expo3 = valD.floatValue();
		if (key.equals("expo4"))  expo4 = valD.floatValue();
		if (key.equals("expo5"))  expo5 = valD.floatValue();
		if (key.equals("expo6"))  expo6 = valD.floatValue();
		if (key.equals("expo7"))  expo7 = valD.floatValue();
		if (key.equals("expo8"))  expo8 = valD.floatValue();

		if (key.equals("rate1"))  rate1 = valD.floatValue();
		if (key.equals("rate2"))  rate2 = valD.floatValue();
		if (key.equals("rate3"))  rate3 = valD.floatValue();
		if (key.equals("rate4"))  rate4 = valD.floatValue();
		if (key.equals("rate5"))  rate5 = valD.floatValue();
		if (key.equals("rate6"))  rate6 = valD.floatValue();
		if (key.equals("rate7"))  rate7 = valD.floatValue();
		if (key.equals("rate8"))  rate8 = valD.floatValue();

	}
	
	/**
	 * write the parameters of this part so we can recreate this part later
	 */
	@Override
	public void writeParams(LogWriter bw)
	{
		super.writeParams(bw);
		// pitch curve
		this.writeFloatArray(bw, "pitchCurveNormal", pitchCurveNormal);
		this.writeFloatArray(bw, "pitchCurveIdleUp", pitchCurveIdleUp);
		this.writeFloatArray(bw, "pitchCurveThrottleHold", pitchCurveThrottleHold);
		// throttle curve 
		this.writeFloatArray(bw, "throttleCurveNormal", throttleCurveNormal);
		this.writeFloatArray(bw, "throttleCurveIdleUp", throttleCurveIdleUp);
		this.writeFloatArray(bw, "throttleCurveThrottleHold", throttleCurveThrottleHold);
		// tailPitch curve 
		this.writeFloatArray(bw, "tailPitchCurveNormal", tailPitchCurveNormal);
		this.writeFloatArray(bw, "tailPitchCurveIdleUp", tailPitchCurveIdleUp);
		this.writeFloatArray(bw, "tailPitchCurveThrottleHold", tailPitchCurveThrottleHold);

		// trim
		bw.writeLine("trim1 " + trim1 + " // between -1,1");
		bw.writeLine("trim2 " + trim2);
		bw.writeLine("trim3 " + trim3);
		bw.writeLine("trim4 " + trim4);
		bw.writeLine("trim5 " + trim5);
		bw.writeLine("trim6 " + trim6);
		bw.writeLine("trim7 " + trim7);
		bw.writeLine("trim8 " + trim8);
		// expo 
		bw.writeLine("expo1 " + expo1 + " // between -1,1 negative=smoother around center");
		bw.writeLine("expo2 " + expo2);
		bw.writeLine("expo3 " + expo3);
		bw.writeLine("expo4 " + expo4);
		bw.writeLine("expo5 " + expo5);
		bw.writeLine("expo6 " + expo6);
		bw.writeLine("expo7 " + expo7);
		bw.writeLine("expo8 " + expo8);
		// rate 
		bw.writeLine("rate1 " + rate1 + " // between 0 and 1 , 1=100% rate");
		bw.writeLine("rate2 " + rate2);
		bw.writeLine("rate3 " + rate3);
		bw.writeLine("rate4 " + rate4);
		bw.writeLine("rate5 " + rate5);
		bw.writeLine("rate6 " + rate6);
		bw.writeLine("rate7 " + rate7);
		bw.writeLine("rate8 " + rate8);

		// txModel
		bw.writeLine("txmodel " + txModel + " // 0=raw tx data, 1=heli, 2=plane model");
	}

}
