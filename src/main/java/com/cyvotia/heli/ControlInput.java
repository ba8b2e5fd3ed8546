/*
 * Loads a helicopter model's collision geometry and a cached render model, places the model as a
 * physics body, and watches for the landscape being replaced. loadObject fills collisionNode and
 * meshCenters, which attach then hands to the physics activation together with startPoint and an
 * identity rotation; attach also records the current landscape. Each nextFrame resets the render
 * model's elapsed time and compares flightModel.mainMenu against the recorded landscape. On a
 * change it queues one task back to this object and expires the render model. detach expires the
 * root's owner.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;

import com.jme.math.Matrix3f;
import com.jme.scene.Node;

import java.net.URL;
import java.util.Hashtable;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ControlInput extends ModelBase {
	Node collisionNode = null;
	Hashtable meshCenters = null;
	Landscape landscape = null;
	RCModel rcModel=null;
	
	public ControlInput(FlightModel fm) {
		super(fm);	
		System.out.println("=>Constrictor "+this.getClass().getName());
	}
	
	@Override
	public void attach(){
		try {
			System.out.println("123=>HeliModelV2 Attach "+this.getClass().getName());
			
			initModelCoordinates();
			
			landscape = flightModel.mainMenu;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void detach() {

		// Returns quietly when there is no root or the root has no owner.
		if (getRoot()==null) { return; }
		if (getRoot().getOwner()==null) { return; }
		getRoot().getOwner().expire();
	}
	
	private void checkModelChanged() {
		if (landscape==null) {
			return;
		}
		
		// the landscape was replaced since attach: queue a task and expire the model
		if (flightModel.mainMenu != landscape) {
			landscape = null;
			// The new task, with this object as its listener, is also stored as
			// flightModel.currentSample before it joins sensorTask's queue.
			flightModel.currentSample = new Task(Task.KIND_SLOT_11);
			flightModel.currentSample.listener = this;
			flightModel.sensorTask.enqueue(flightModel.currentSample);
			
			if (rcModel!=null) {
				rcModel.expire();
			}
			
			return;
			
		}
	}

	@Override
	public void nextFrame(Task task) {
		
		try {
			
			Vector3f posOfServerRd = new Vector3f(0.0f, 1f, 0.0f);
			
			Point3f servoPos = new Point3f(0,2,0);
			
			if (rcModel != null) {
				rcModel.resetElapsed();
			}
			
			checkModelChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
   
	private void setupBody() {
		// Acts only when the node collides with collisionNode. It then steps the node by
		// flightModel.bias, moves it to offset, sets its mass to modelWeight and calls addForce
		// with a zero vector and (0, 0.1, 0).
		if (flightModel.loaderView.collides(getNode(), collisionNode)) {
			
			flightModel.loaderView.stepModel(getNode(), flightModel.bias*1.0f);
			flightModel.loaderView.setPosition(getNode(), offset.x, offset.y, offset.z);
			
			flightModel.loaderView.getDynamicNode(getNode()).setMass(modelWeight*1.0f);
			
			com.jme.math.Vector3f nullVector = new com.jme.math.Vector3f(0,0,0);
			flightModel.loaderView.getDynamicNode(getNode()).addForce(nullVector, new com.jme.math.Vector3f(0,0.1f,0));
		}
	}

   @Override
   public int loadObject(String path) {

	   // The path argument is overwritten: it is rebuilt from getModelPath() and getModelName().
	   path = getModelPath() + getModelName();
	   System.out.println("=>HeliModelV2:loadObject: path="+path);
	   System.out.println("=>HeliModelV2:loadObject:  modelName="+getModelName()+" modelPath="+getModelPath());
	   	try {

			meshCenters=null;

		   Object tex= null;
		   listener = new RotorSoundPlayer(flightModel,0);
		
			String collisionModel = path+"/data/body.ac";
			String lodModel = path+"/data/colbody.ac";
			
			URL collisionUrl = null;
			
			System.out.println("Loook for colision model in "+lodModel);
			URL lodUrl = ClassLoader.getSystemResource(lodModel);
			
			// colbody.ac is preferred because its loader also yields mesh centers. Without that
			// file, or if loading it throws, a placeholder is built from body.ac and meshCenters
			// stays null.
			if (lodUrl==null) {
				System.out.println("Loading the colision model data from the model data from "+collisionModel);
				collisionUrl = ClassLoader.getSystemResource(collisionModel);
				System.out.println("Loading the colision model data from URL="+collisionUrl);
				collisionNode = ModelLoader.load(collisionUrl).createPlaceholderModel();
				
			}else{
				System.out.println("Colision model data provided in colbody.ac");
				try {
					System.out.println("Loading colision model data from "+lodUrl);
					Ac3dModelLoader lm = ModelLoader.load( lodUrl );
					collisionNode = lm.loadNodeWithCenters();
					meshCenters=lm.meshCenters;	
					System.out.println("Colision model data loaded OK");
				}catch( Exception e ) {
					System.out.println("Loading colision model data from "+lodUrl+" failed "+e);
					collisionNode = ModelLoader.load(ClassLoader.getSystemResource(collisionModel)).createPlaceholderModel();
				}
			}
					
			getRoot().setAttachedModel(this);
			
			// Each load asks flightModel for the next sequence number, so the cached render model
			// gets a new resource name.
			String resourceName="srv"+flightModel.nextSequence();
			modelAttacher = new SceneUtil();
			rcModel = modelAttacher.loadModelCached(flightModel,
					resourceName, getModelPath(), getModelName(), 5);
				
			rcModel.setRenderer(getRoot());
						

		} catch (Exception e) {
			System.out.println("while opening "+e);
			e.printStackTrace();
		}
		// Returns 0 whether or not loading threw; failures are only printed.
		return 0;
	}

	@Override
	public void updateScene(Task task) 
	{
	}

	private void initModelCoordinates() {
		
		
		// activateModel reports whether the physics side is ready. When it is not, position and
		// rotation stay unset and nothing here retries.
		if (flightModel.loaderView.activateModel(getNode(), collisionNode, 1.0f, meshCenters, null)) {
		 
			System.out.println("set init model coordinates - odeActivated is true");
			
			flightModel.loaderView.setBodyPosition(getNode(), startPoint.x, startPoint.y, startPoint.z );
			Matrix3f rotation = new Matrix3f(1, 0, 0, 0, 1, 0, 0, 0, 1);
			flightModel.loaderView.setBodyRotation(getNode(), rotation);
		}else{
			System.out.println("ode not yet ready");
		}
		
	}

}
