package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.PlaneModel;

// ============================================================================
// EngineModel
// Simple engine simulation that turns a throttle input and a power curve into an output rpm.
// Loads (torque and inertia) are reported per driveshaft through computeAction.
public class EngineModel extends SimPart implements Actuator {
   /**
    * Sampled by engineRpm/referenceRpm in setSimContext; peakPower is the largest entry.
    */
   private float[] powerCurve={0, 90, 120, 150, 150, 140}; // watts
   /**
    * onInit replaces 0 with 999, because this value divides referenceRpm in setSimContext.
    */
   private float maxRpm=7000; // maximum output rpm
   private float engineBrakingCoef=1.0f; // 쓰로틀 0에서 엔진 브레이킹에 적용할 모멘텀 계수

   float rotatingMass=0.1f; // total machinery element that will rotate on engine spindle
   float rotatingMassDiam=1f; // total machinery outer diameter
   /**
    * Set in onInit as ½·m·r², with mass in pounds and diameter in inches converted to SI units.
    * Mass 0.1 and diameter 1 give about 3.66e-6.
    */
   float rotatingInertia=0; // total machinery inertia moment connected to spindle
   //
   int driveshaftCount=4; // 드라이브축 갯수
   float[] shaftTorque=new float[driveshaftCount];  // per-shaft load torque
   float[] shaftInertia=new float[driveshaftCount]; // per-shaft inertia
   float[] shaftRpm=new float[driveshaftCount];  // per-shaft rpm
   float[] gearRatio=new float[driveshaftCount];  // per-shaft gear ratio
   float[] oneWayBearing=new float[driveshaftCount];  // is one way bearing mounted at this shaft?
   float[] shaftAngle=new float[driveshaftCount];  // per-shaft angular velocity of the one way side
   float[] overRunRpm=new float[driveshaftCount]; // 오버런축 회전속도 기록배열
   float shaftTorqueSum=0;       // sum of all drive shaft external torque - reduce engine torque
   float totalInertia=0;  // sum of all drive shaft inertia included to engine speed
   float angularVelocity=0;  // sim engine angular velocity
   float kineticEnergy=0;   // sim engine kinetic energy
   /**
    * Index 1: its gear ratio divides both the shaft loads and the engine torque.
    */
   int primaryShaft=1; // main shaft will be bolted to crank shaft
   float engineRpm=0; // 엔진축 회전속도
   float referenceRpm=2000; // reference rpm for the power curve lookup
 
   // Thottle channel input
   float throttleChannel=1;
   String throttleName="none";
   String throttleType="none";
   ControlInput2 throttleInput=null;
   /** Binds the throttle input channel once control inputs are available. **/
   /** 조종 입력이 생성되면 쓰로틀 채널 인터페이스를 결합 **/
   public void bindThrottle(ControlInput2[] inputs){
      if(inputs==null)return;
      for(int i=0;i<inputs.length;i++){
         ControlInput2 input=inputs[i];
         if(input.getChannelName().equals(throttleName))if(input.getChannelType().equals(throttleType))throttleInput=inputs[i];
         }
      }

   // start-up ramp factor applied to the output rpm
   float phaseLimit=1;
   float phase=0;
   public float getChannel(){return 1;
      }

   public EngineModel(String name){super("motor",name);
      // Defaults: shaft index 1 is geared 5:1 and the rest 1:1. Only index 0 carries a one-way
      // bearing.
      for(int i=0;i<gearRatio.length;i++){gearRatio[i]=1;if(i==1)gearRatio[i]=5;
         }
      for(int i=0;i<oneWayBearing.length;i++){oneWayBearing[i]=0;if(i==0)oneWayBearing[i]=1;
         }
      for(int i=0;i<shaftAngle.length;i++)shaftAngle[i]=0;
      for(int i=0;i<overRunRpm.length;i++)overRunRpm[i]=0;
      for(int i=0;i<shaftRpm.length;i++)shaftRpm[i]=0; // reset!
		}

   /** Resets simulated engine states when the sim context is reattached. **/
   /** 시뮬 컨텍스트를 다시 연결할 때 엔진 시뮬 상태를 초기화합니다. **/
   @Override
   public void attachSimContext(PlaneModel context){super.attachSimContext(context);
      phase=0;
		outputRpm=0;
      angularVelocity=0;
      // A throttle of -1 means zero power until an input is read.
      power=0;throttle=-1;
      for(int i=0;i<shaftAngle.length;i++)shaftAngle[i]=0;
      for(int i=0;i<overRunRpm.length;i++)overRunRpm[i]=0;
      for(int i=0;i<shaftRpm.length;i++)shaftRpm[i]=0;
      for(int i=0;i<shaftTorque.length;i++)shaftTorque[i]=0;
      System.out.println("sim motor reset");
   }

   /**
   * 출력 축의 부하 토크와 관성을 기록하고, 그 축의 rpm을 돌려줌.
   * 
   * @param channel 출력 축 번호. 1부터 시작 (RPM 배열 순서)
   * @param I TOTAL shaft Inertia
   * @param M TOTAL shaft load Torque
   * @param simContext timeStep을 제공하는 PlaneModel
   * @return 해당 축의 rpm, 범위를 벗어난 축이면 0
   */
	public float computeAction(float channel,float I,float M,PlaneModel simContext){
      // The channel is 1-based. An out-of-range channel returns 0 without recording any load.
      int ch=(int)(channel-1);if(ch<0)return 0;
      if(ch>=driveshaftCount)return 0;
      // The load is referred to the primary shaft: M 2 on a 1:1 shaft with primary ratio 5 counts
      // as 0.4.
      shaftTorque[ch]=M*gearRatio[ch]/gearRatio[primaryShaft];
      // A one-way bearing passes no negative load to the engine.
      if(oneWayBearing[ch]==1){if(M<0)shaftTorque[ch]=0;}
      shaftInertia[ch]=I*gearRatio[ch]/gearRatio[primaryShaft];
      shaftRpm[ch]=outputRpm*gearRatio[ch]; // 엔진축 회전속도에 기어비를 적용
      if(oneWayBearing[ch]==1){
         // shaftAngle holds the freewheel side's angular velocity in rad/s, and rpm = 30ω/π. When
         // the engine side is faster, the freewheel follows it; otherwise it slows by M/I per step
         // on its own.
         if(M>=0){if(overRunRpm[ch]<shaftRpm[ch]){overRunRpm[ch]=shaftRpm[ch];
               shaftAngle[ch]=overRunRpm[ch]*(float)Math.PI/30;
               }
            else {// 오버런 rpm이 실 rpm 보다 높으면 오버런 회전속도 재계산
                  shaftAngle[ch]=shaftAngle[ch]+(-M/I)*simContext.world.timeStep;
                  overRunRpm[ch]=(30*shaftAngle[ch]/(float)Math.PI);
                  }
            }
         else {
               shaftAngle[ch]=shaftAngle[ch]+(-M/I)*simContext.world.timeStep;
               overRunRpm[ch]=(30*shaftAngle[ch]/(float)Math.PI);
               }
         // 오버런 rpm이 더 높으면 그 값을 축 rpm으로 사용
         if(overRunRpm[ch]>shaftRpm[ch])shaftRpm[ch]=overRunRpm[ch];
         }
      // The power estimate is the horsepower formula M·rpm/5252, converted at 746 W per hp.
      if(debugLevel==1f)logMessage(getChannelName()+" shaft="+channel+" rpm="+shaftRpm[ch]+" ow rpm="+overRunRpm[ch]+" tq="+M+" pwr="+(M*shaftRpm[ch]*746/5252)+" g/r="+gearRatio[ch]);
      return shaftRpm[ch];
      }

   float outputRpm=0;
   float throttle=0;
   float powerCurveValue=0;
   float power=0; // computed power Watt
   float torque=0; // power / crankRPM
   float peakPower=0;

   private float ratioClamp(float velocity,float setPoint,float maxVelocity){if(setPoint>maxVelocity)setPoint=maxVelocity;
      if(velocity>maxVelocity)velocity=maxVelocity;if(velocity<setPoint)velocity=setPoint;return((velocity-setPoint)/(maxVelocity-setPoint));
      }

   /** Updates engine torque, inertia, and output rpm for the current frame. **/
   /** 현재 프레임의 엔진 토크, 관성, 출력 rpm 을 갱신합니다. **/
   @Override
   public void setSimContext(PlaneModel simContext){super.setSimContext(simContext);
      // outputRpm is multiplied by phase, so after a reset it ramps linearly with accumulated
      // timeStep up to 1. At phase 0.5 the output is halved.
      phase=phase+simContext.world.timeStep;if(phase>phaseLimit)phase=1;
      if(throttleInput!=null)throttle=throttleInput.readChannel(throttleChannel);
      if(engineRpm<1)engineRpm=1; // avoid a zero rpm in the calculations below

      // look up power for the current rpm relative to the reference rpm
      powerCurveValue=lookupFromUnit(engineRpm/referenceRpm,powerCurve);
      power=powerCurveValue*(throttle+1)*0.5f; // throttle -1..1 scaled to 0..1
      // reduce power as the rpm approaches the throttle-dependent limit
      float minRatio=0.95f;float maxRatio=1.05f;
      // The rpm ratio is divided by the throttle fraction: below 0.95 gives full power, above 1.05
      // gives none. Full throttle at 2000 rpm gives 1.0, so power halves. At throttle -1 the
      // divisor is 0, the quotient is infinite and power is cut.
      float rpmRatio=1-ratioClamp(Math.abs(engineRpm)/referenceRpm/(((throttle+1)*0.5f)),minRatio,maxRatio);
      power=power*rpmRatio;

      // sum of all drive shaft external torque - reduce engine torque
      shaftTorqueSum=0;
      totalInertia=0;
      for(int i=0;i<shaftTorque.length;i++)shaftTorqueSum+=shaftTorque[i];
      for(int i=0;i<shaftInertia.length;i++)totalInertia+=shaftInertia[i];
      // Until computeAction has recorded some inertia, totalInertia stays 0 and the acceleration
      // is forced to 0, so the engine does not spin up.
      if(totalInertia>0)totalInertia+=rotatingInertia; // add engine inertia only when loaded

      // power (watts) to torque
      torque=((power/746)*5252)/Math.abs(engineRpm);
      // Braking applies only when torque is exactly 0 (throttle -1 or a limiter cut) above 100
      // rpm. Its size comes from the unthrottled curve value.
      if((torque==0)&&(engineRpm>100)){
         // engine braking when no power is produced
         torque=-engineBrakingCoef*(powerCurveValue/746)*5252/engineRpm;
      }

      // Engine torque is scaled by referenceRpm/maxRpm (2000/7000 by default) and referred through
      // the primary ratio, then all shaft loads are subtracted.
      float angularAcc=((torque*(referenceRpm/maxRpm))/gearRatio[primaryShaft]-shaftTorqueSum)/totalInertia;
      if(totalInertia==0)angularAcc=0;
      angularVelocity+=angularAcc*simContext.world.timeStep;
      // new energy computed
      kineticEnergy=0.5f*totalInertia*angularVelocity*angularVelocity;
      engineRpm=(30*angularVelocity/(float)Math.PI);
      // map the reference rpm onto the model's maximum rpm
      outputRpm=engineRpm*maxRpm/referenceRpm;
      // DISABLE flag to this part
      if(isDisabled()){power=0;angularVelocity=0;outputRpm=0;
         }
      if(debugLevel==1f)logMessage("SimMotor: updCtrls: thr="+throttle+" pwr="+power+" MI="+totalInertia+" tq="+torque+" p tq="+shaftTorqueSum+" rpm="+outputRpm+" pwr="+(shaftTorqueSum)*outputRpm*745/5252+" f pwr="+(torque-shaftTorqueSum)*outputRpm*745/5252+" eng J="+kineticEnergy+" r="+(outputRpm/maxRpm));
      outputRpm=SceneUtil.sanitize(outputRpm);
      outputRpm*=phase;
      }

   /** Computes cylinder moment of inertia from mass and diameter. **/
    /** 원통 질량과 직경으로부터 관성 모멘트를 계산합니다. **/
   static float computeInertia(float weight,float density,float diam){float rad=diam*0.0254f/2;return weight*density*0.45359f*rad*rad;
      }

   /** Returns the maximum value from the provided array. **/
   /** 전달된 배열의 최대값을 반환합니다. **/
   private float maxOf(float[] a){float max=-10000000;for(int i=0;i<a.length;i++){if((max<a[i]))max=a[i];}return max;
      }

   /** Parses motor parameters. **/
   /** 모터 파라미터를 파싱합니다. **/
   @Override
   public void parseParamLine(String line){super.parseParamLine(line);
      // Only the first two tokens count. An unparsable number leaves d at 0, so numeric keys
      // become 0, while the name and type keys take the raw token.
      line=line.trim();java.lang.String[] tokens=line.split("\\s+");if(tokens.length<2)return;
      String token=tokens[0];String num=tokens[1];java.lang.Double d=new java.lang.Double(0);
      try{d=new java.lang.Double(num);
         }catch(Exception e){}
      if(token.equals("maxRPM"))maxRpm=d.floatValue();
      if(token.equals("powerCurveWatts"))powerCurve=parseFloatArray(tokens,powerCurve);
      if(token.equals("inputThrotChanel"))throttleChannel=d.floatValue();
      if(token.equals("inputThrotName"))throttleName=num;
      if(token.equals("inputThrotType"))throttleType=num;
      if(token.equals("engineBrakingCoef"))engineBrakingCoef=d.floatValue();
      if(token.equals("driveshaft1GearRatio"))gearRatio[0]=d.floatValue();
      if(token.equals("driveshaft2GearRatio"))gearRatio[1]=d.floatValue();
      if(token.equals("driveshaft3GearRatio"))gearRatio[2]=d.floatValue();
      if(token.equals("driveshaft4GearRatio"))gearRatio[3]=d.floatValue();
      if(token.equals("driveshaft1OneWayBB"))oneWayBearing[0]=d.floatValue();
      if(token.equals("driveshaft2OneWayBB"))oneWayBearing[1]=d.floatValue();
      if(token.equals("driveshaft3OneWayBB"))oneWayBearing[2]=d.floatValue();
      if(token.equals("driveshaft4OneWayBB"))oneWayBearing[3]=d.floatValue();
      if(token.equals("motorRotatingMass"))rotatingMass=d.floatValue();
      if(token.equals("motorRotatingMassDiam"))rotatingMassDiam=d.floatValue();
      }

   /** Writes motor parameters back to the output writer. **/
   /** 모터 파라미터를 출력 스트림에 기록합니다. **/
   @Override
   public void writeParams(LogWriter stream){super.writeParams(stream);stream.writeLine("maxRPM "+maxRpm);
      // Writes the same keys that parseParamLine reads. The trailing "// ..." on the one-way lines
      // is ignored on reading, because only the second token is parsed.
      writeFloatArray(stream,"powerCurveWatts",this.powerCurve);stream.writeLine("inputThrotChanel "+throttleChannel);stream.writeLine("inputThrotName "+throttleName);
      stream.writeLine("inputThrotType "+throttleType);stream.writeLine("engineBrakingCoef "+engineBrakingCoef);
      stream.writeLine("driveshaft1GearRatio "+gearRatio[0]);stream.writeLine("driveshaft2GearRatio "+gearRatio[1]);
      stream.writeLine("driveshaft3GearRatio "+gearRatio[2]);stream.writeLine("driveshaft4GearRatio "+gearRatio[3]);
      stream.writeLine("driveshaft1OneWayBB "+oneWayBearing[0]+" // 1 for one way ball bearing");stream.writeLine("driveshaft2OneWayBB "+oneWayBearing[1]+" // 1 for one way ball bearing");
      stream.writeLine("driveshaft3OneWayBB "+oneWayBearing[2]+" // 1 for one way ball bearing");stream.writeLine("driveshaft4OneWayBB "+oneWayBearing[3]+" // 1 for one way ball bearing");
      stream.writeLine("motorRotatingMass "+rotatingMass);stream.writeLine("motorRotatingMassDiam "+rotatingMassDiam);
      }

   /** Performs engine initialization and constructs derived physics properties. **/
   /** 엔진 초기화를 수행하고 파생 물리 파라미터를 계산합니다. **/
   @Override
   public void onInit(){super.onInit();if(maxRpm==0)maxRpm=999;peakPower=maxOf(powerCurve);rotatingInertia=computeInertia(0.5f,rotatingMass,rotatingMassDiam);
      }
}
