/*
 * Keeps one ODE physics space, built through jME Physics, in which a landscape becomes a static
 * node and each model registered under an id becomes a dynamic node. Named parts can later be
 * split off into dynamic nodes of their own and are recorded in a per-model map from scene part to
 * physics node. The calls must come in order: addLandscape2 resets the space, builds the static
 * node and sets active, and only after that does addModelNode accept models. Each frame,
 * updateModel steps the space, which reports contacts to adjustContact; syncParts or
 * syncPartsWithMatrix then copy the part transforms back into the scene graph.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.cyvotia.control.Xith3DContext;
import com.cyvotia.heli.RCModel;
import com.cyvotia.plane.RigidBody;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.math.Matrix3f;
import com.jme.math.Matrix4f;
import com.jme.math.Quaternion;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Box;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import com.jmex.physics.PhysicsNode;
import com.jmex.physics.PhysicsSpace;
import com.jmex.physics.StaticPhysicsNode;
import com.jmex.physics.contact.ContactCallback;
import com.jmex.physics.contact.PendingContact;
import com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl;
import com.jmex.physics.impl.ode.OdePhysicsSpace;
import com.jmex.physics.impl.ode.geometry.OdeBox;
import com.jmex.physics.impl.ode.geometry.OdeMesh;
import com.jmex.physics.material.Material;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.odejava.HashSpace;
import org.odejava.JointGroup;
import org.odejava.World;
import org.odejava.collision.JavaCollision;

/**
 * Simulates the physics of a model and its detachable parts in an ODE physics space,
 * with a static landscape node to collide with, and records the contacts of the
 * current model with the landscape.
 */
public class ModelPhysics implements ContactCallback {
	
	/**
	 * Supplies the inputs read here: bias is added to elapsed on each updateModel call,
	 * throttleMax gates the step, gain gates createPartNode, mainMenu and cameraOffset feed
	 * syncPartsWithMatrix, and ailInput sets the height of the ground box.
	 */
	public FlightModel context = null;
	public Xith3DContext scene = null;
	
	public World world;
	public JavaCollision collision;
	public HashSpace hashSpace;
	JointGroup jointGroup;
	Vector3f gravity = new Vector3f(0.0f, -9.81f, 0.0f);	//Gravity per second squared.
	Vector4f groundPlane = new Vector4f(0.0f, 1.0f, 0.0f, 0.30f);	//Plane equation, 'normal', 'd'.
	
	/**
	 * Holds the last PendingContact that adjustContact recorded between the current model and the
	 * landscape; nothing else writes it.
	 */
	private PendingContact pendingContact;

    /**
     * These three vectors and penetrationDepth are replaced together whenever adjustContact
     * records a model–landscape contact, and they are never reset, so they keep describing the
     * last such contact after it has ended.
     */
    com.jme.math.Vector3f contactPosition = new com.jme.math.Vector3f();
    com.jme.math.Vector3f contactNormal = new com.jme.math.Vector3f();
    com.jme.math.Vector3f contactVelocity = new com.jme.math.Vector3f();
    float penetrationDepth = 0.0f;
    
    /**
     * Set to 0 at the start of every active step and to 1 when adjustContact records a ground
     * contact, so it tells whether the contact fields came from the latest update. It is volatile,
     * so a read on another thread sees the latest write.
     */
    public volatile float contactHit = 0.0f;
    
	/**
	 * The only space this object builds into; getPhysicsSpace returns it. It is null until the
	 * first resetPhysics and is replaced by each reset, so nodes made earlier belong to a deleted
	 * space.
	 */
	private OdePhysicsSpace odeSpace = null;
    
    private PhysicsSpace physicsSpace = null;
    private PhysicsSpace nextSpace = null;
    private float stepSize = 1.0f;
    
    /**
     * Built by addLandscape2 from landscapeNode and torn down by clearStaticNode; adjustContact
     * compares contact nodes against it to find ground hits.
     */
    protected StaticPhysicsNode staticNode = null;
    /**
     * Model id to that model's body node. resetPhysics deactivates and deletes these nodes but
     * leaves the entries in place until addModelNode puts a new node under the same id.
     */
    protected HashMap dynamicNodes = new HashMap();
    /**
     * Id to a HashMap whose keys are scene-graph part spatials and whose values are the parts'
     * DynamicPhysicsNodes. addLandscape2 and addModelNode create empty maps, and the part builders
     * fill them.
     */
    protected HashMap nodeMaps = new HashMap();
    
    String[] nameList = null;
    int counter = 0;
    /**
     * Id to the scene node first registered for it. addModelNode compares against it to skip a
     * repeat registration, and the part methods search it for parts by name.
     */
    private HashMap modelNodes = new HashMap();
    /**
     * Id to the Hashtable of cached centers of gravity by part name; it is stored only when
     * addModelNode receives a non-null table.
     */
    private HashMap modelProps = new HashMap();
    /**
     * Id to an ArrayList of part names removed by detachPartNode; the sync methods look each name
     * up under the root node and detach it.
     */
    private HashMap removedParts = new HashMap();
    
    /**
     * Scene node whose geometry becomes the static node. addLandscape2 empties the previous one
     * before replacing it, and attachPartToLandscape searches it for parts.
     */
    Node landscapeNode = new Node();
    
    /**
     * passed on when the landscape's physics geometry is generated
     */
    public boolean collideGround = true;
    
    /**
     * passed on when a model's physics geometry is generated
     */
    public boolean collideModel = true;
    
    /**
     * when zero, a flat ground box is added below the landscape
     */
    private float landscapeOffset = 0.0f;

    /**
     * A single value shared by all models; setPartScale and getPartScale ignore their id.
     */
    private float partScale = 1.0f;
    
    /**
     * Set by each addModelWithFilter call. When null, adjustContact records ground contacts
     * itself. When set, every contact is handed to it, and a filter whose modelState.verNumber is
     * 6 gives the model box inertia in addModelNode.
     */
    private RCModel contactFilter = null;
    
    private float penetrationLimit = 0.0f;
    
    /**
     * Becomes true only at the end of addLandscape2 and false at the start of each reset. While it
     * is false, stepping, both sync methods and the position and rotation setters return at once.
     */
    boolean active = false;
    /**
     * The time that must accumulate before updateModel performs a step.
     */
    float stepThreshold = 0.05f;
    /**
     * Time accumulated since the last step. updateModel resets it after calling stepModel, even
     * when stepModel returned early.
     */
    float elapsed = 0.0f;
    
    /**
     * Only stores references; no physics space exists until addLandscape2 runs resetPhysics.
     */
    public ModelPhysics(FlightModel model)
    {
    	context = model;
    	scene = context.stats;
    }
    
    /**
     * Registers with mass 1, no cached centers and a null filter, which also switches
     * adjustContact back to recording ground contacts itself.
     */
    public boolean addModel(String id, Node modelRoot)
    {
		return addModelWithFilter(id, modelRoot, 1.0f, null, null);
    }
    
    public boolean addModelWithFilter(String id, Node modelNode, 
    		float mass, Hashtable partCGs, RCModel contactFilter)
    {
    	// The filter is stored before addModelNode runs because addModelNode reads it to choose
    	// the inertia. The returned active flag is true once a landscape exists; it does not
    	// report whether this model was registered, since addModelNode returns silently for a null
    	// node, a node already registered, or a missing landscape.
    	this.contactFilter = contactFilter;
		addModelNode(id, modelNode, mass, partCGs);
		return active;
    }
    
    public void updateModel(String name)
    {
    	// accumulate time and step the physics once the threshold is reached
    	elapsed += context.bias;
    	// With a bias of 0.02 per call, elapsed reaches about 0.06 on the third call, so the space
    	// steps once by that whole amount and elapsed returns to zero.
    	if (elapsed >= stepThreshold) {
	    	stepModel(name, elapsed);
	    	elapsed = 0.0f;
    	}
	}
    
    /**
     * Name of the model passed to the latest stepModel call.
     */
    private String currentName = "";
    
    /**
     * step the physics simulation of the named model
     */
	public void stepModel(String name, float step)
	{
		currentName = name;
		// currentNode is what adjustContact compares contact nodes against. It is null when the
		// name has no registered body, and then every contact is accepted unchanged.
		currentNode = (DynamicPhysicsNode)dynamicNodes.get(currentName);

		if (!active) return;
		
		// Cleared before the update so that contactHit reflects only the contacts found in this
		// step.
		contactHit = 0.0f;

		if (odeSpace == null) return;
		
		try {
	    	// a value of 999 suspends the physics step
	    	if (context.throttleMax != 999.0f)
	    	{
	    		// The ODE world's step size is set to the accumulated time so the whole interval
	    		// since the last step is integrated in one update.
	    		odeSpace.getODEJavaWorld().setStepSize(step);
	    		odeSpace.update(step);
	    	}
        }     
		catch(Error e) {
			e.printStackTrace();
		}
        catch(Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * Passes straight to the current space, so a landscape must have been added first. stepModel
	 * sets the ODE world's step size itself on every step.
	 */
	public void setStepSize2(float newStepSize)
	{
		odeSpace.setStepSize(newStepSize);
	}

	/**
	 * Collects only the direct children, in child order, and skips unnamed ones; a node without
	 * children gives an empty array.
	 */
	public String[] listChildNames(Node node)
	{
		java.util.ArrayList names = new java.util.ArrayList();
		
		List list = node.getChildren();
		if (list != null) {
			Spatial s;
			Iterator iter = list.iterator();
			while(iter.hasNext()) {
				s = (Spatial)iter.next();
				if (s.getName() != null) { 
					names.add(s.getName());
				}
			}
		}
		return (String[])names.toArray(new String[0]);
	}
	
	public StaticPhysicsNode getStaticNode()
	{
		return staticNode;
	}
	
    /*
     * return a list of jme names from spatials in the physics static node 
     * in the space
     */
    public String[] listStaticChildNames()
    {
    	// Lists the direct children of the landscape's static node, which addLandscape2 fills
    	// through generatePhysicsGeometry.
    	return listChildNames(staticNode);
    }
    
    public String[] listModelChildNames(String id)
    {
    	// Lists the direct children of the model's body node, so the id must be registered.
    	return listChildNames((Node)getDynamicNode(id));
    }
    
    public void attachPart(String modelID, String partName)
    {
		// Looks up the body node and then hands over to detachPartNode, which takes the part out
		// of both the model node and the body node and queues its name for the sync methods.
		DynamicPhysicsNode dyn = (DynamicPhysicsNode)dynamicNodes.get(modelID);
		if (dyn == null) {
			System.out.println("cant get for "+modelID);
			return;
		}

		detachPartNode(modelID, partName, (Node)modelNodes.get(modelID), dyn,	(Hashtable)modelProps.get(modelID));
    }
    
    public void attachPartWithMass(String modelID, String partName,
    		float mass)
    {
		DynamicPhysicsNode dyn = (DynamicPhysicsNode)dynamicNodes.get(modelID);
		if (dyn == null) {
			System.out.println("cant get for "+modelID);
			return;
		}

		// Builds a separate part node and joins it to the body with a rotational joint through
		// attachPartJoint.
		attachPartJoint(modelID, partName, (Node)modelNodes.get(modelID), dyn,
				(Hashtable)modelProps.get(modelID), mass);
    }
    
    /**
     * get the cached center of gravity of a part
     */
    public com.jme.math.Vector3f getPartCenter(String modelID, String partName)
    {
    	// Returns the vector stored in the cached table rather than a computed center. The result
    	// is null when the model was registered without a table or the table has no entry for the
    	// part.
    	Hashtable parts = (Hashtable)modelProps.get(modelID);
    	com.jme.math.Vector3f center = null;
    	
    	if (parts != null)
    	{
			center = (com.jme.math.Vector3f)parts.get(partName);
    	}
		
		return center;
    }
    
    /*
     * create a dynamic node for a part of the model
     */
    public DynamicPhysicsNode createPartNode(String modelID, String partName, 
    		float mass)
    {
    	// Returns null at once when context.gain is zero or when no body node is registered for
    	// the id.
    	if (context.gain==0) return null;
    	
		DynamicPhysicsNode dyn = (DynamicPhysicsNode)dynamicNodes.get(modelID);
		if (dyn == null) {
			System.out.println("cant get for "+modelID);
			return null;
		}

		DynamicPhysicsNode pdyn = buildPartNode(modelID, partName, 
				(Node)modelNodes.get(modelID), dyn,	(Hashtable)modelProps.get(modelID), mass);

		return pdyn;
    }
    
    /**
     * build a part node from the landscape node and the static node
     */
    public void attachPartToLandscape(String modelID, String partName, 
    		float mass)
    {
		// Uses the landscape scene node and the static node as the source, with no cached centers.
		// The part's map is looked up under modelID, so that id must be the one given to
		// addLandscape2 or to a model. Because the static node is not the ODE dynamic class, the
		// part starts without the body's velocities.
		buildPartNode(modelID, partName, 
				landscapeNode, staticNode,	null, mass);
    }
    
    public void setPartScale(String modelID, float sca)
    {
    	// The id is ignored; one scale is kept for every model.
    	this.partScale = sca;
    }
    
    public void setLandscapeOffset(String id, float lo)
    {
    	// The id is ignored. The offset only takes effect at the next addLandscape2, which adds
    	// the ground box when it is zero.
    	this.landscapeOffset = lo;
    }
    
    public float getPartScale(String modelID)
    {
    	return this.partScale;
    }
    
    /**
     * move a part out of the model's dynamic node into a dynamic node of its own
     * and record it in the model's node map
     * 
     * modelNode = the model's scene graph node containing the part
     * dynamicNode = the model's DynamicPhysicsNode containing the live part
     * props = cached centers of gravity by part name, may be null
     * 
     * returns the new dynamic node of the part
     */
    public DynamicPhysicsNode buildPartNode(String modelID, String nodeName,
    		Node modelNode, Spatial dynamicNode, Hashtable props, float mass)
    {
    	
    	System.out.println("createPartNode for "+modelID+" name="+nodeName+
    			" dyn="+dynamicNode.getName());
    	
    	// modelNode is null when the id was never registered in modelNodes. The log line above
    	// already reads dynamicNode's name, so dynamicNode must not be null.
    	if (modelNode == null) { 
    		return null;
    	}
    	
    	//get the map for this node - so we can put the details into it
        HashMap nodeMap = getNodeMap(modelID);
        // The map is missing when no landscape or model was added under this id, or after
        // clearModelNodes replaced nodeMaps.
        if (nodeMap == null) {
        	System.out.println("1111cant get nodeMap for "+modelID);
        }
        if (nodeMap == null) {
        	return null;
        }

    	// The part in the scene-graph model becomes the node-map key and, when no cached center
    	// exists, the source of the computed center.
    	Spatial child = findChildByName(nodeName, modelNode);
    	if (child == null) 
    	{
    		System.out.println("1111cant find part "+nodeName+" for "+modelID);
    		return null;					// child not found
    	}

    	// findChildByName looks only one level below a physics node, so the part must be a direct
    	// child of the body node.
    	Spatial liveChild = findChildByName(nodeName, dynamicNode);
    	if (liveChild == null) return null;		// live child not found
    	
    	// A spatial has a single parent, so it is detached from the body before being attached to
    	// its own node.
    	liveChild.removeFromParent();

    	DynamicPhysicsNode partDynNode = getPhysicsSpace().createDynamicNode();
    	partDynNode.setName(nodeName);
    	partDynNode.attachChild(liveChild);
    	
		// The part starts at the body's local transform. set copies the values into the new node's
		// own vector, and the rotation is passed through a new Matrix3f.
		partDynNode.getLocalTranslation().set(dynamicNode.getLocalTranslation());
        Matrix3f temp = new Matrix3f(dynamicNode.getLocalRotation().toRotationMatrix());
        partDynNode.setLocalRotation(temp);

		//set the mass and Center Of Gravity
        //from a cached hash table if non-null (get it from the model props)
		com.jme.math.Vector3f cg = null;
        // Order of preference for the center: a cached entry for this part name, otherwise the
        // world bounding-box center of the scene part, which is null if computeCenter fails.
        if (props != null)
        {
        	cg = (com.jme.math.Vector3f)props.get(nodeName);
        	if (cg == null) {
        		cg = computeCenter(child);
        	}
        	else {
        		System.out.println("*** found cached CG for "+nodeName+" id="+modelID);
        	}
        }
        else {
        	cg = computeCenter(child);
        }

    	// A mass of zero or less lets the node compute its mass from its geometry; any positive
    	// value is set directly.
    	if (mass <= 0.0f) {
			partDynNode.computeMass();
    	}
    	else {
    		partDynNode.setMass(mass);
    	}
		partDynNode.setMaterial(Material.RUBBER);
		partDynNode.setCenterOfMass(cg);

		// Any dynamics left on the new node are cleared before the body's velocities are copied,
		// so the part leaves moving exactly as the body did.
		partDynNode.clearDynamics();
        
		// copy the velocities from the main body to the part node
		if (dynamicNode.getClass().getName().equals("com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl"))
		{
			partDynNode.setLinearVelocity (((DynamicPhysicsNode) dynamicNode).getLinearVelocity(null));
			partDynNode.setAngularVelocity(((DynamicPhysicsNode) dynamicNode).getAngularVelocity(null)); 
		}
    	
		// Refreshes the world transforms so the part is placed correctly before the next step.
		partDynNode.updateGeometricState(0f, true);
		
		// The key is the scene-graph part, not the live child. The sync methods use the key's name
		// to find the part in the model and this value to read its transform.
		nodeMap.put(child, partDynNode);
		
		return partDynNode;
    }
    
    /**
     * like buildPartNode, but the part node is joined to the model's dynamic
     * node by a rotational joint
     */
    public void attachPartJoint(String modelID, String nodeName,
    		Node modelNode, Spatial dynamicNode, Hashtable props, float mass)
    {
    	
    	System.out.println("createPartNode for "+modelID+" name="+nodeName+
    			" dyn="+dynamicNode.getName());
    	
    	if (modelNode == null) { 
    		return;
    	}
    	
    	//get the map for this node - so we can put the details into it
        HashMap nodeMap = getNodeMap(modelID);
        if (nodeMap == null) {
        	System.out.println("1111cant get nodeMap for "+modelID);
        }
        if (nodeMap == null) {
        	return;
        }

    	// Apart from the joint added below, the steps up to the velocity copy match buildPartNode.
    	Spatial child = findChildByName(nodeName, modelNode);
    	if (child == null) 
    	{
    		System.out.println("1111cant find part "+nodeName+" for "+modelID);
    		return;					// child not found
    	}

    	Spatial liveChild = findChildByName(nodeName, dynamicNode);
    	if (liveChild == null) return;		// live child not found
    	
    	liveChild.removeFromParent();

    	DynamicPhysicsNode partDynNode = getPhysicsSpace().createDynamicNode();
    	partDynNode.setName(nodeName);
    	partDynNode.attachChild(liveChild);
    	
		partDynNode.getLocalTranslation().set(dynamicNode.getLocalTranslation());
        Matrix3f temp = new Matrix3f(dynamicNode.getLocalRotation().toRotationMatrix());
        partDynNode.setLocalRotation(temp);

		//set the mass and Center Of Gravity
        //from a cached hash table if non-null (get it from the model props)
		com.jme.math.Vector3f cg = null;
        if (props != null)
        {
        	cg = (com.jme.math.Vector3f)props.get(nodeName);
        	if (cg == null) {
        		cg = computeCenter(child);
        	}
        	else {
        		System.out.println("*** found cached CG for "+nodeName+" id="+modelID);
        	}
        }
        else {
        	cg = computeCenter(child);
        }

    	if (mass <= 0.0f) {
			partDynNode.computeMass();
    	}
    	else {
    		partDynNode.setMass(mass);
    	}
		partDynNode.setMaterial(Material.RUBBER);
		partDynNode.setCenterOfMass(cg);

		partDynNode.clearDynamics();
        
		// copy the velocities from the main body to the part node
		if (dynamicNode.getClass().getName().equals("com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl"))
		{
			partDynNode.setLinearVelocity (((DynamicPhysicsNode) dynamicNode).getLinearVelocity(null));
			partDynNode.setAngularVelocity(((DynamicPhysicsNode) dynamicNode).getAngularVelocity(null)); 
		}
    	
        // Unlike the velocity copy, the attach casts dynamicNode to DynamicPhysicsNode without a
        // check, so the source must be a dynamic body. The joint has one rotational axis along y,
        // driven toward a velocity of 5 with up to 200 of acceleration, and its anchor is set at
        // the origin.
        Joint joint = odeSpace.createJoint();
        joint.attach((DynamicPhysicsNode) dynamicNode, partDynNode);
		JointAxis jointAxis = joint.createRotationalAxis();
		jointAxis.setDirection(new com.jme.math.Vector3f(0,1,0));
		jointAxis.setDesiredVelocity(5);
		jointAxis.setAvailableAcceleration(200);
        joint.setAnchor(new com.jme.math.Vector3f(0,0,0));
        
		partDynNode.updateGeometricState(0f, true);
		
		nodeMap.put(child, partDynNode);
		
		return;
    }
    
    /**
     * remove a part from the model and from the dynamic node, and remember its
     * name so the synchronizers can remove it from the root node as well
     */
    public void detachPartNode(String modelID, String nodeName,
    		Node modelNode, Spatial dynamicNode, Hashtable props) 
    {
    	
    	System.out.println("removePartNode for "+modelID+" name="+nodeName+
    			" dyn="+dynamicNode.getName());
    	
    	if (modelNode == null) { 
    		return;
    	}

    	// Searches the whole scene model. If nodeName names modelNode itself, that node is
    	// returned and it may have no parent for the log line below.
    	Spatial child = findChildByName(nodeName, modelNode);
    	if (child == null) 
    	{
    		System.out.println("1111cant find part "+nodeName+" for "+modelID);
    		return;					// child not found
    	}

    	Spatial liveChild = findChildByName(nodeName, dynamicNode);
    	if (liveChild == null) return;		// live child not found
    	
        // The part leaves both trees: the physics-side child here and the scene-graph part a few
        // lines below.
        liveChild.removeFromParent();
    	
    	System.out.println("removePartNode: part="+child.getName()+" parent="+child.getParent().getName());
    	child.removeFromParent();
    	
    	// Each model's list is created on first use. Names queue here until a sync call looks them
    	// up under the root node.
    	ArrayList list = (ArrayList)removedParts.get(modelID);
    	if (list == null) {
    		list = new ArrayList();
    		removedParts.put(modelID, list);
    	}
    	list.add(nodeName);
		
        return;
    }
    
    /**
     * find the dynamic node of a part by its name
     * 
     * @param modelID
     * @param nodeName
     * @return the part's dynamic node, or null
     */
    public DynamicPhysicsNode findPartNode(String modelID, String nodeName)
    {
    	HashMap nodeMap = this.getNodeMap(modelID);
        if (nodeMap == null) {
        	return null;
        }
        
        Spatial child = null;
        // A linear search by name over the map keys. If two keys share a name, the result depends
        // on the HashMap's iteration order; with no map or no match it returns null.
        Set keys = nodeMap.keySet();
        Iterator iter = keys.iterator();
    	while(iter.hasNext()) {
            Spatial next = (Spatial)iter.next();
            if (next.getName().equals(nodeName)) {
            	child = next;
            	break;
            }
    	}
    	if (child != null) {
    		return (DynamicPhysicsNode)nodeMap.get(child);
    	}
    	else {
    		return null;
    	}
    }
    
    
	public static HashMap collectCenters(Spatial node, HashMap map)
	{
		// Recurses only into spatials whose class is exactly Node and records only those whose
		// class is exactly TriMesh, so Box and other subclasses are passed over. Each recursive
		// call fills and returns the same map.
		if (node == null) {
			return map;
		}
		if (node.getClass().getName().equals("com.jme.scene.Node")) {
        	List list = ((Node)node).getChildren();
        	if (list == null) {
        		return map;
        	}
        	Spatial s;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		s = (Spatial)iter.next();
        		map.putAll(collectCenters(s, map));
        	}
        	return map;
		}
		if (node.getClass().getName().equals("com.jme.scene.TriMesh")) {
        	TriMesh mesh = (TriMesh)node;
        	// Each mesh maps to its world bounding-box center; computeCenter replaces the mesh's
        	// model bound as a side effect.
        	map.put(node, computeCenter(node));
        	return map;
		}
		return map;
	}
    
    public static com.jme.math.Vector3f computeCenter(Spatial mesh)
    {
    	try {
        	if (mesh == null) {
        		return null;
        	}
    		
        	// Any existing model bound is replaced by a fresh box. The geometric update then
        	// recomputes the world bound, so the center below is in world coordinates; for
        	// example, a mesh spanning x from 0 to 4 gives x 2.
        	mesh.setModelBound(new com.jme.bounding.BoundingBox());
        	mesh.updateModelBound();
        	mesh.updateGeometricState(0.0f, true);
        
        	com.jme.math.Vector3f center = ((com.jme.bounding.BoundingBox)mesh.getWorldBound()).getCenter();
        	return center;
    	}
    	catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * average of the mesh's triangle vertices, offset by its world translation
     */
    public static com.jme.math.Vector3f computeMeshCenter(Spatial spatial)
    {
        System.out.println("OdeColision: getMesgCG: "+spatial.getName()+" "+spatial.getClass().getName());
		
        TriMesh mesh = null;
        com.jme.math.Vector3f vec = new com.jme.math.Vector3f(0,0,0);

        // A spatial that is not a TriMesh fails the cast, and a zero vector is returned.
        try {
        	mesh = (TriMesh)spatial;
        }
    	catch(Exception e) {
            System.out.println("OdeColision: getMesgCG: "+spatial.getName()+" is not TriMesh, CG set to 0");
            return vec;
        }	
        
        int tco = mesh.getVertexCount();		// total count
        
        // The vertex count must be a multiple of three, which holds only when each triangle has
        // its own three vertices.
        if (tco%3 != 0) {
            System.out.println("OdeColision: getMesgCG: "+mesh.getName()+" is not triangle array, CG set to 0");
            return vec;
        }
        
        FloatBuffer vb = mesh.getVertexBuffer();

        /* load buffer to a float array */
        float[] fa = new float[tco*3];
        // The buffer is rewound and then read from its start; it must hold at least three floats
        // per vertex.
        vb.rewind();
        vb.get(fa);
        
        // large meshes only use the first third of their vertices
        if (tco > 30) {
        	// Above 30 vertices, only the first third is used, rounded down to whole triangles.
        	// For example, 120 vertices give 40, minus 40 % 3, which leaves 39 vertices, or 13
        	// triangles.
        	tco = (tco/3)-((tco/3)%3);
        }
        
        // Each pass adds the three vertices of one triangle, so after the loop vec holds the sum
        // of the first tco vertices.
        for (int k=0; k<tco; k+=3)
        {
        	int k2 = k*3;
            vec.x += fa[k2];
            vec.y += fa[k2+1];
            vec.z += fa[k2+2];
            
            k2 = (k+1)*3;
            vec.x += fa[k2];
            vec.y += fa[k2+1];
            vec.z += fa[k2+2];

            k2 = (k+2)*3;
            vec.x += fa[k2];
            vec.y += fa[k2+1];
            vec.z += fa[k2+2];
        }
       
        // get the translation offset
        com.jme.math.Vector3f dif = mesh.getWorldTranslation();
        // Divides by the number of vertices summed and adds only the world translation; rotation
        // and scale are ignored. For example, vertices (0,0,0), (3,0,0) and (0,3,0) give (1,1,0)
        // plus the translation. With zero vertices the loop is skipped and 0/0 makes every
        // component NaN.
        vec.x = vec.x/tco + dif.x;
        vec.y = vec.y/tco + dif.y;
        vec.z = vec.z/tco + dif.z;
        
        return vec;
    }
    
    /**
     * get the node map of a model
     * maps a jme node to a dynamic node in physics
     */
    public HashMap getNodeMap(String id)
    {
    	// Null for an id that was never registered or that was dropped by a reset.
    	return (HashMap)nodeMaps.get(id);
    }
    
    
    public void syncPartsWithMatrix(String id, Node modelNode, Node rootNode, 
    		Matrix4f matrix)
    {
        // The matrix parameter is not read; each part's shadow matrix is built below from context.
        if (!active) return;
        
    	try {
	    	HashMap nodeMap = this.getNodeMap(id);
	        if (nodeMap == null) {
	        	return;
	        }
	        
	        Spatial physicsNode = null;
	        Spatial modelNode2 = null;
	        Spatial globalNode = null;
	        
	        // enumerate the parts for this model
	        Set keys = nodeMap.keySet();
	        Iterator iter = keys.iterator();
	    	while(iter.hasNext())
	    	{
	            physicsNode = (Spatial)iter.next();
	            
	            // The full recursive search of the scene model looks for the part named by the
	            // node-map key.
	            modelNode2 = findChildByName(physicsNode.getName(), modelNode);
	            
	        	if (modelNode2 == null)
	        	{
	        		// the part left the model - move its global copy into the model
	                globalNode = findChildByName(physicsNode.getName(), rootNode);
	            	if (globalNode != null) 
	            	{
	            		// The holding node keeps the part's name, while the part itself is renamed
	            		// with "_old". On later calls the search by name therefore finds the
	            		// holding node and the part goes through the normal branch. The part is
	            		// placed at the world transform of the key spatial.
	            		Node holdingNode = new Node(globalNode.getName());
	                	globalNode.setLocalTranslation(new com.jme.math.Vector3f(physicsNode.getWorldTranslation()));
	                	globalNode.setLocalRotation(new Matrix3f(physicsNode.getWorldRotation().toRotationMatrix()));
	                	
	                	holdingNode.attachChild(globalNode);
	                	globalNode.setName(globalNode.getName()+"_old");	
	                	modelNode.attachChild(holdingNode);
	                	modelNode.updateGeometricState(0f, true);
	            	}
	            	continue;
	        	}
	        	DynamicPhysicsNode partNode = (DynamicPhysicsNode)nodeMap.get(physicsNode);
	            
	            // The scene part takes the physics node's local transform, converted into new
	            // objects so that it shares no vector with the physics node.
	            modelNode2.setLocalTranslation(new com.jme.math.Vector3f(partNode.getLocalTranslation()));
	            modelNode2.setLocalRotation(new Matrix3f(partNode.getLocalRotation().toRotationMatrix()));
	            modelNode2.updateGeometricState(0f, true);
	            
	            com.jme.math.Vector3f cog = new com.jme.math.Vector3f();
	            partNode.getCenterOfMass(cog);
	            // World position of the center of mass, computed as rotation times the center
	            // offset plus the translation. For example, an identity rotation, an offset of
	            // (0,1,0) and a translation of (5,2,0) give (5,3,0).
	            com.jme.math.Vector3f worldAfter = partNode.getWorldRotation().toRotationMatrix().mult(cog).add(partNode.getLocalTranslation());
	            
	            // ground height below the part's center of mass
		        Point3f pd = new Point3f(worldAfter.x, worldAfter.y, worldAfter.z);
		        // Without mainMenu, groundLevel starts equal to worldAfter.y, so the else branch
		        // below produces 0.001.
		        float groundLevel = (context.mainMenu != null) ? context.mainMenu.terrain.getGroundHeight(pd) : worldAfter.y;
	            
	            // freeSpace stays zero, so worldAfter.y ends up equal to groundLevel.
	            float freeSpace = 0.0f;
	            if (context.mainMenu != null && context.mainMenu.shadowLevel != 999.0f)
	            {
	            	// getGroundHeight gives the centre's height above the ground, so groundLevel
	            	// becomes the ground's height plus the landscape's shadowLevel. Example: centre at
	            	// y 3, ground at 1 and shadowLevel 0.5 give 1.5; a shadowLevel of 999 counts as
	            	// none and 0.001 is added instead.
	            	groundLevel = worldAfter.y - groundLevel + context.mainMenu.shadowLevel;
	            }
	            else
	            {
	    			groundLevel = worldAfter.y - groundLevel + 0.001f;
	            }
	            
	            worldAfter.y = groundLevel + freeSpace;
	            
	            // project the part onto the plane at that height
	            Matrix4f shadowMat = CameraController.createShadowMatrixJme(
	            		new Vector3f(context.cameraOffset), 
	            		new Vector3f(0.0f, -1.0f, 0.0f), 
	            		new Vector3f(0.0f, groundLevel, 0.0f));
	            
	            CameraController.setProjMat(modelNode2, shadowMat);
	            
	            modelNode2.updateGeometricState(0f, true);
	    	}
	    	
	    	// remove the global nodes of removed parts
	        ArrayList list = (ArrayList)removedParts.get(id);
	        // Each queued name is looked up once under the root node and detached if found. The
	        // list is then cleared, so names that were not found are dropped too.
	        if (list != null)
	        {
	        	String partName;
	        	Iterator iter2 = list.iterator();
	        	while(iter2.hasNext())
	        	{
	        		partName = (String)iter2.next();
    				System.out.println("12345 NEXT REMOVED LIST NAME "+partName);
    				globalNode = findChildByName(partName, rootNode);
	        		if (globalNode != null) 
	        		{
	        			globalNode.removeFromParent();
	    				System.out.println("12345 REMOVED "+globalNode.getName());
	        		}
	        		else {
	    				System.out.println("12345 NOT FOUND "+partName);
	        		}
	        	}
	        	list.clear();
	        }
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * copy the transforms of the part nodes in physics to the parts of
     * the model node
     */
    public void syncParts(String id, Node modelNode, Node rootNode)
    {
        // Follows the same per-part steps as syncPartsWithMatrix, without the shadow projection.
        if (!active) return;
        
    	try {
	    	HashMap nodeMap = this.getNodeMap(id);
	        if (nodeMap == null) {
	        	return;
	        }
	        
	        Spatial physicsNode = null;
	        Spatial modelNode2 = null;
	        Spatial globalNode = null;
	        
	        // enumerate the parts for this model
	        Set keys = nodeMap.keySet();
	        Iterator iter = keys.iterator();
	    	while(iter.hasNext())
	    	{
	            physicsNode = (Spatial)iter.next();
	        
	            modelNode2 = findChildByName(physicsNode.getName(), modelNode);
	        	if (modelNode2 == null)
	        	{
	        		// the part left the model - move its global copy into the model
	                globalNode = findChildByName(physicsNode.getName(), rootNode);
	            	if (globalNode != null) 
	            	{
	            		Node holdingNode = new Node(globalNode.getName());
	                	globalNode.setLocalTranslation(new com.jme.math.Vector3f(physicsNode.getWorldTranslation()));
	                	globalNode.setLocalRotation(new Matrix3f(physicsNode.getWorldRotation().toRotationMatrix()));
	                	
	                	holdingNode.attachChild(globalNode);
	                	globalNode.setName(globalNode.getName()+"_old");	
	                	modelNode.attachChild(holdingNode);
	                	modelNode.updateGeometricState(0f, true);
	            	}
	        	}
	        	else
	        	{
	        		DynamicPhysicsNode partNode = (DynamicPhysicsNode)nodeMap.get(physicsNode);

	            	modelNode2.setLocalRotation(new Matrix3f(partNode.getLocalRotation().toRotationMatrix()));
	            	modelNode2.setLocalTranslation(new com.jme.math.Vector3f(partNode.getLocalTranslation()));
	            	modelNode2.updateGeometricState(0f, true);
	        	}
	
	            // The whole model is updated once for every part, after that part's transform
	            // changes.
	            modelNode.updateGeometricState(0f, true);
	            
	    	}
	    	
	    	// remove the global nodes of removed parts
	        ArrayList list = (ArrayList)removedParts.get(id);
	        // Unlike syncPartsWithMatrix, this pass does not clear the list, so every queued name
	        // is looked up again on each call.
	        if (list != null) 
	        {
	        	String partName;
	        	Iterator iter2 = list.iterator();
	        	while(iter2.hasNext())
	        	{
	        		partName = (String)iter2.next();
    				System.out.println("12345 NEXT REMOVED LIST NAME "+partName);
    				globalNode = findChildByName(partName, rootNode);
	        		if (globalNode != null) 
	        		{
	        			globalNode.removeFromParent();
	    				System.out.println("12345 REMOVED "+globalNode.getName());
	        		}
	        		else {
	    				System.out.println("12345 NOT FOUND "+partName);
	        		}
	        	}
	        }
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * return a list of name in a node map 
	 * 
	 */
    public String[] listNodeNames(String id, HashMap nodeMap)
    {
		// The id is not read. The names come out in the HashMap's iteration order and are sized to
		// the key count.
		String[] names = new String[nodeMap.keySet().size()];
		
        Iterator iter = nodeMap.keySet().iterator();
        int i = 0;
    	while(iter.hasNext())
    	{
            Spatial node = (Spatial)iter.next();
            names[i] = node.getName();
            i++;
    	}
    	return names;
    } 

    void resetPhysics()
    {   
    	// Marks the physics as inactive first so that steps and syncs return early during the
    	// teardown. The static node, the body nodes and the part maps are then cleared, and
    	// modelNodes is emptied, so models must be added again after a reset.
    	active = false;
    	clearStaticNode();
    	Iterator iter = dynamicNodes.values().iterator();
    	while (iter.hasNext()) {
    	
    		DynamicPhysicsNode node = (DynamicPhysicsNode)iter.next();
    		clearDynamicNode(node);
    	}
    	clearModelNodes();
    	if (odeSpace != null) {
    		odeSpace.delete();
    	}
		// The cast assumes the ODE implementation is the one PhysicsSpace.create returns. The new
		// space has no contact callback until addModelNode registers this object again.
		odeSpace = (OdePhysicsSpace)PhysicsSpace.create();
    	odeSpace.setStepFunction(1);
    	odeSpace.setStepInteractions(5);
    	odeSpace.setUpdateRate(-1.0f);
    }

	public void addLandscape2(String id, Node node)
	{
		// Passing the landscape already set, or null, leaves everything as it is.
		if (node == landscape) { return; }
		if (node == null) { return; }
		System.out.println("addLandscape sets odeActivated to false");

    	resetPhysics();
    	
    	// The previous landscape scene node is emptied before it is replaced.
    	if (this.landscapeNode != null) {
    		landscapeNode.detachAllChildren();
    	}
    	landscapeNode = node;
		// A jME Box takes a center and half extents, so this is a 2000 by 2 by 2000 slab whose top
		// face lies at context.ailInput; with ailInput at 0 it spans y from -2 to 0. Its name
		// starts with GroundType, which adjustContact checks.
		if (this.landscapeOffset == 0.0f) {
	    	Box box = new Box("GroundType10", new com.jme.math.Vector3f(0.0f, context.ailInput-1.0f, 0.0f), 1000.0f, 1.0f, 1000.0f);
	    	landscapeNode.attachChild(box);
    	}
    	
    	// Every mesh needs a model bound before physics geometry is generated from it.
    	updateBounds(landscapeNode);

    	resetPhysics();

		// The static node is created only after the second reset, in the space that reset creates.
		staticNode = getPhysicsSpace().createStaticNode();
		staticNode.setName("staticNode-Landscape");
		staticNode.setMaterial(Material.DEFAULT);
		PhysicsNode.generatePhysicsGeometry(landscapeNode, staticNode, collideGround);
	    
		// The landscape id gets a part map so that attachPartToLandscape can record parts under
		// it.
		nodeMaps.put(id, new HashMap());
		
		active = true;
		
		// landscape is set last, so addModelNode accepts models only once the landscape is fully
		// built.
		landscape = node;
		
		System.out.println("=========== addLandscape(Node node) 11111111111111111111111111 ==============");
	}
    
    
    /**
     * create the dynamic node of a model, register it under the id and
     * set this object as the contact callback of the physics space
     * 
     * needs a landscape to be added first
     */
    private void addModelNode(String id, Node modelNode, float mass, Hashtable centers)
    {
    	try {
        	DynamicPhysicsNode dnode;
        	
    		// Several early returns leave no trace: a null node, a node already registered under
    		// this id, or no landscape yet.
    		if (modelNode == null) {
    			return;
    		}
    		
    		Node useNode = (Node)modelNodes.get(id);
        	if (useNode == modelNode) 
        	{
        		return;
        	}
        	
        	if (landscape == null) {
        		return;
        	}
    		// Only the first registration of an id stores its node and centers. For an id that
    		// already holds a different node, useNode keeps the earlier node, so the body below is
    		// built from that node rather than from modelNode.
    		if (useNode == null) 
    		{
    			useNode = modelNode;    			
    			modelNodes.put(id, modelNode);
    			
    			if (centers != null) {
    				modelProps.put(id, centers);
    			}
    			
    			dumpSpatialTree("model node ", modelNode, new ArrayList());
    		}

        	System.out.println("addModel sets odeActivated to false");
    		
        	dnode = createBodyNode(useNode);
        	dnode.setMass(mass);
    		
    		// box inertia from the model's dimensions and its center of gravity
    		if (contactFilter != null && contactFilter.modelState.verNumber == 6.0f) 
    		{
    			DynamicPhysicsNodeImpl node = (DynamicPhysicsNodeImpl)dnode;
		 		float w = contactFilter.modelState.dimensions.x;
				float h = contactFilter.modelState.dimensions.y;
				float d = contactFilter.modelState.dimensions.z;
				float m = mass;
		    	// The center is first placed at zero with no products of inertia, and the diagonal
		    	// terms are one third of the mass times the sum of two squared dimensions. For
		    	// example, w=2, h=1, d=1 and m=3 give 2 about x and 5 about y and z, after
		    	// rounding 0.333. The cast to the ODE implementation is what gives access to the
		    	// body.
		    	node.getBody().setMassParameters(
		    			mass,
	    				0.0f, 0.0f, 0.0f, 		// center
						0.333f*(h*h+d*d)*m,
						0.333f*(w*w+d*d)*m,
						0.333f*(w*w+h*h)*m,
						0, 0, 0);
		    	
		    	// The center of gravity from the filter's model state is applied after the
		    	// inertia, which was set about the origin.
		    	float cx = contactFilter.modelState.centerOfGravity.x;
		    	float cy = contactFilter.modelState.centerOfGravity.y;
		    	float cz = contactFilter.modelState.centerOfGravity.z;
		    	dnode.setCenterOfMass(new com.jme.math.Vector3f(cx, cy, cz));
		    	
    		}
    		
    		// Replaces any earlier body under this id without deleting it, and starts an empty
    		// part map for the id, dropping parts recorded earlier.
    		dynamicNodes.put(id, dnode);
    		this.nodeMaps.put(id, new HashMap());
    		
            if (odeSpace != null) {
        		// Clearing before adding keeps this object as the space's only contact callback,
        		// registered once however many models are added.
        		odeSpace.getContactCallbacks().clear();
        		odeSpace.getContactCallbacks().add(this);
            }
    		
    		if (dnode == null) {
    			System.out.println(" can't create modelDynamicNode - is null");
    		}
    		else {
    			System.out.println("modelDynamicNode was created!!!");
    		}
			dumpSpatialTree("model dynamicNode ", dnode, new ArrayList());

    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return;
    }
    
    /**
     * create a new dynamic node for a model and generate its collision
     * geometry
     */
    private DynamicPhysicsNode createBodyNode(Spatial modelNode)
    {
    	// The node comes from the current space, so a landscape must have been added first. Bounds
    	// are updated before geometry is generated.
    	DynamicPhysicsNode dNode = getPhysicsSpace().createDynamicNode();
    	updateBounds(modelNode);
    	
    	dNode.setName("dynNode-"+modelNode.getName());
    	
    	// The comparison is on the exact class name, so TriMeshes, Boxes and Node subclasses take
    	// the wrapping branch.
    	if (modelNode.getClass().getName().equals("com.jme.scene.Node"))
    	{
    		PhysicsNode.generatePhysicsGeometry((Node)modelNode, dNode, collideModel);
    	}
    	else {
    		// wrap the single spatial in a node at its world transform,
    		// generate the geometry and put the spatial back
    		Node topNode = new Node();
    		// The temporary parent carries the spatial's world transform, so the generated
    		// geometry sits where the spatial appears in the world.
    		Node parentNode = modelNode.getParent();
	        Quaternion worldRots = modelNode.getWorldRotation(); 
	        com.jme.math.Vector3f worldTrans = modelNode.getWorldTranslation();
	        topNode.setLocalTranslation(new com.jme.math.Vector3f(worldTrans));
	        topNode.setLocalRotation(worldRots);
	        
	        modelNode.removeFromParent();
	        topNode.attachChild(modelNode);
	        
	        PhysicsNode.generatePhysicsGeometry(topNode, dNode, collideModel);
	        
	        // The spatial is detached from the temporary node before it goes back to its parent.
	        // If it had no parent, it stays detached.
	        modelNode.removeFromParent();
	        if (parentNode != null) {
	        	parentNode.attachChild(modelNode);
	        }
    	}
    	
    	return dNode;
    }

    /**
     * clear the static node and delete its physics space
     */
    private void clearStaticNode()
    {
    	if (staticNode != null) {
			// The count is read before the loop because each detachChildAt(0) shortens the child
			// list.
			long count = staticNode.getQuantity();
			for (int i=0; i<count; i++) {
				staticNode.detachChildAt(0);
			}
			staticNode.setActive(false);

			// The node is deleted along with the space it belongs to.
			staticNode.delete();
			OdePhysicsSpace s = (OdePhysicsSpace)staticNode.getSpace();
			s.delete();
			staticNode = null;
    	}
    }
    
    /**
     * clear the model nodes, their properties and all part node maps
     */
    private void clearModelNodes()
    {
    	try {
    		// Clears the models and their cached centers, then deletes every part node in every
    		// map. The landscape's map also goes, and addLandscape2 creates it again.
    		modelNodes.clear();
        	modelProps.clear();
        	
        	Iterator iter = nodeMaps.values().iterator();
        	while (iter.hasNext()) {
        		HashMap nodes = (HashMap)iter.next();
        		clearNodeMap(nodes);
        		
        	}
        	nodeMaps = new HashMap();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void clearNodeMap(HashMap nodeMap)
    {
    	try {

    		// Each part node is deactivated and deleted before the map is emptied.
    		Iterator iter = nodeMap.values().iterator();
    		while (iter.hasNext()) {
    			DynamicPhysicsNode node = (DynamicPhysicsNode)iter.next();
    			clearDynamicNode(node);
    		}
    		nodeMap.clear();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}	
    }
    
    private void clearDynamicNode(DynamicPhysicsNode node)
    {
    	try {
			if (node == null) {
				return;
			}
			// The node is deactivated before its geometries are deleted. The ODE geom of each
			// child is deleted first, and a child that fails is printed and skipped. The node
			// itself is deleted only when its children list is not null.
			node.setActive(false);

			java.util.List liste; 
			liste = node.getChildren();
			if (liste != null) {
		        Iterator iter = liste.iterator();
		        // first delete all geoms
		        while(iter.hasNext()) {
		            try {
		                ((OdeMesh)iter.next()).getOdeGeom().delete();
		            } 
		            catch(Exception e) {
		            	e.printStackTrace();
		            } 
		        }        
			
		        // The count is taken before the loop because each detach at index 0 shortens the
		        // list.
		        long count = node.getQuantity();
		        
				for (int i=0; i<count; i++) {
					OdeMesh mesh = (OdeMesh)(Object)node.detachChildAt(0);
				}
				node.detachAllChildren();
		
				node.delete();
			}
    	}
    	catch(Exception e) {
    		
    	}
    }
    
    /**
     * called for each contact in the physics space
     * 
     * without a contact filter, contacts between the current model and the
     * landscape are recorded and ignored; ground boxes collide normally
     */
	public boolean adjustContact(PendingContact pc)
	{
		// Contacts during a step for an unregistered name are returned as true untouched.
		if (currentNode == null) {
			return true;
		}
		
		if (contactFilter == null) 
		{
	    	// indexOf equal to 0 means a geometry name starting with GroundType, such as the slab
	    	// from addLandscape2; either side of the contact counts.
	    	if (pc.getGeometry1().getName().indexOf("GroundType") == 0 ||
	    			pc.getGeometry2().getName().indexOf("GroundType") == 0) {
		    	
				return true;
		    }
	    	
		   	// Either order of the model and the static node counts. The contact's position,
		   	// normal, velocity and depth are stored for the getters, and contactHit is raised.
		   	if (pc.getNode1().equals(currentNode) && pc.getNode2().equals(staticNode) 
		    			|| pc.getNode1().equals(staticNode) && pc.getNode2().equals(currentNode))
		    {
		  		contactPosition = pc.getContactPosition(null);
		  		contactNormal = pc.getContactNormal(null);
		  		contactVelocity = pc.getContactVelocity(null); 
		  		penetrationDepth = pc.getPenetrationDepth();
		  		
		  		pendingContact = pc;
		  		contactHit = 1.0f;
		  		
		  		return false;
		    }
		   	// Every other contact between two non-ground geometries also returns false.
		   	return false;
		}
		else 
		{
	   		// Whichever slot the current model is in, the filter receives the model's own geometry
	   		// first, followed by the other node and its geometry. Contacts that do not involve the
	   		// current model go to onContact.
	   		if (pc.getNode1().equals(currentNode)) {
	   			if (contactFilter != null) {
	   				return this.contactFilter.onCollision(pc, currentNode, 
	   						pc.getGeometry1(), pc.getNode2(), pc.getGeometry2());
				}
			}
	   		else if (pc.getNode2().equals(currentNode)) {
	   			if (contactFilter != null) {
	   				return this.contactFilter.onCollision(pc, currentNode, 
	   						pc.getGeometry2(), pc.getNode1(), pc.getGeometry1());
				}
			}
	   		else {
		   		return contactFilter.onContact(pc);
	   		}
		}
		
		return true;
	}
	
    /**
     * The id is ignored by all four getters. They return the last model–landscape contact, which
     * adjustContact records only when there is no contact filter.
     */
    public com.jme.math.Vector3f getContactPosition(String id)
    {
    	return contactPosition;
    }
    
    public com.jme.math.Vector3f getContactNormal(String id)
    {
    	return contactNormal; 
    }
   
    public com.jme.math.Vector3f getContactVelocity(String id)
    {
    	return contactVelocity;  
    }
    
    public float getPenetrationDepth(String id)
    {
    	return penetrationDepth; 
    }
    
    /**
     *	copy the position and rotation of the model's dynamic node to the
     *	rigid body, shifting its position history
     */	
	public void setPose(String id, RigidBody ps)
	{
		if (ps == null) System.out.println("ps is null");
		DynamicPhysicsNode node = (DynamicPhysicsNode)dynamicNodes.get(id);
		if (node == null) { 
			return;
		}

		ps.setPositionComponents(node.getLocalTranslation().x, node.getLocalTranslation().y, 
			node.getLocalTranslation().z);
		// The history shifts before predictedPosition is overwritten. After calls with positions
		// p1, p2 and p3, previousPosition holds p1, lastPosition holds p2 and predictedPosition
		// holds p3.
		ps.previousPosition.set(ps.lastPosition);
		ps.lastPosition.set(ps.predictedPosition);

		ps.predictedPosition.set(node.getLocalTranslation().x, node.getLocalTranslation().y, 
			node.getLocalTranslation().z);
		ps.setRotation(CameraController.toVecmathMatrix3(node.getLocalRotation().toRotationMatrix()));
	}
	
	public DynamicPhysicsNode getDynamicNode(String id) {
		return (DynamicPhysicsNode)dynamicNodes.get(id);
	}

	// The members above under the names the landscape, the models and the joints call them by.
	public boolean collides(String id, Node modelRoot) { return addModel(id, modelRoot); }
	public void setPosition(String id, float x, float y, float z) { setNodePosition(id, x, y, z); }
	public void setRotation(String id, Matrix3f rm) { setNodeRotation(id, rm); }
	public void update(String id) { updateModel(id); }
	public com.jme.math.Vector3f normal(String id) { return getContactNormal(id); }
	public float getDistance(String id) { return getPenetrationDepth(id); }
	public void fillPoseState(String id, RigidBody ps) { setPose(id, ps); }
	public DynamicPhysicsNode findNode(String id) { return getDynamicNode(id); }
	public DynamicPhysicsNode findPhysicsNode(String id, String partName, float mass) { return createPartNode(id, partName, mass); }
	public DynamicPhysicsNode getPart(String id, String partName) { return findPartNode(id, partName); }
	public void createPart(String id, String partName, float mass) { attachPartToLandscape(id, partName, mass); }
	public void setLandscapeType(String id, float lo) { setLandscapeOffset(id, lo); }
	/**
	 * Forwards to addLandscape2, which resets the entire physics space.
	 */
	public void updateControls(String id, Node node) { addLandscape2(id, node); }
	public PhysicsSpace getWorld() { return getPhysicsSpace(); }
	public String[] getPartNames() { return listStaticChildNames(); }
	public void syncObjects(String id, Node modelNode, Node rootNode) { syncParts(id, modelNode, rootNode); }
	public void syncShadows(String id, Node modelNode, Node rootNode, Matrix4f matrix) { syncPartsWithMatrix(id, modelNode, rootNode, matrix); }
	public DynamicPhysicsNode getBody(String id) { return getDynamicNode(id); }
	public DynamicPhysicsNode findBody(String id) { return getDynamicNode(id); }
	public DynamicPhysicsNode createNode(String id, String partName, float mass) { return createPartNode(id, partName, mass); }
	public DynamicPhysicsNode findPart(String id, String partName, float mass) { return createPartNode(id, partName, mass); }
	/**
	 * Forwards through attachPart to detachPartNode, which removes the part instead of attaching
	 * one.
	 */
	public void removeNode(String id, String partName) { attachPart(id, partName); }
	public Spatial findSpatial(String name, Spatial current) { return findChildByName(name, current); }
	public void setBodyPosition(String id, float x, float y, float z) { setNodePosition(id, x, y, z); }
	public void setBodyRotation(String id, Matrix3f rm) { setNodeRotation(id, rm); }
	public PhysicsSpace getSpace() { return getPhysicsSpace(); }
	public PhysicsSpace getJointFactory() { return getPhysicsSpace(); }
	public boolean activateModel(String id, Node modelNode, float mass, Hashtable cgs, RCModel filter) { return addModelWithFilter(id, modelNode, mass, cgs, filter); }
	public boolean activateCollision(String id, Node modelNode, float mass, Hashtable cgs, RCModel filter) { return addModelWithFilter(id, modelNode, mass, cgs, filter); }
	public boolean activateKinematic(String id, Node modelRoot) { return addModel(id, modelRoot); }
	public boolean checkCollision(String id, Node modelRoot) { return addModel(id, modelRoot); }
	public void sync(String id) { updateModel(id); }
	public void updateKinematic(String id) { updateModel(id); }
	public void stepWorld(String id, float step) { stepModel(id, step); }
	public void applyState(String id, RigidBody ps) { setPose(id, ps); }
	public void attachBody(String id, RigidBody ps) { setPose(id, ps); }
	public float getCollisionDepth(String id) { return getPenetrationDepth(id); }
	public com.jme.math.Vector3f getCollisionNormal(String id) { return getContactNormal(id); }
	public com.jme.math.Vector3f getAnchor(String id, String partName) { return getPartCenter(id, partName); }
	public void clearForces(String id) { reset(id); }
	public void resolveCollision(String id) { reset(id); }

	/** Clears the velocities and forces of the model's dynamic node after a hit. */
	public void reset(String id)
	{
		// An unknown id does nothing.
		DynamicPhysicsNode node = (DynamicPhysicsNode)dynamicNodes.get(id);
		if (node != null) node.clearDynamics();
	}
	
	public void setNodePosition(String id, float x, float y, float z)
	{
		if (!this.active) return;
			
		DynamicPhysicsNode node = (DynamicPhysicsNode)dynamicNodes.get(id);
		if (node == null) { 
			return;
		}
		// The translation is set in place. Clearing the dynamics drops velocities and forces so
		// the moved body does not carry its old motion, and the geometric update moves its
		// geometry before the next step.
		node.getLocalTranslation().set(new com.jme.math.Vector3f(x, y, z));
		node.clearDynamics();
		node.updateGeometricState(0f, true);
	}

	public void setNodeRotation(String id, Matrix3f rm)
	{
		if (!this.active) return;
			
		DynamicPhysicsNode node = (DynamicPhysicsNode)dynamicNodes.get(id);
		if (node == null) { 
			return;
		}
		// Like setNodePosition, this clears the dynamics and updates the world state after the
		// change.
		node.setLocalRotation(rm);
		node.clearDynamics();
		node.updateGeometricState(0f, true);
	}
	
	private void updateBounds(Spatial node)
	{
		if (node == null) {
			return;
		}
		// Exact class names are compared, so Box and other subclasses are left untouched and only
		// plain Nodes are recursed into.
		if (node.getClass().getName().equals("com.jme.scene.TriMesh")) {
        	TriMesh mesh = (TriMesh)node;
        	mesh.setModelBound(new BoundingBox());
    		mesh.updateModelBound();
    		
    		// fall back to a sphere when the box is flat
    		BoundingBox bounds = (BoundingBox)mesh.getModelBound();
    		// A mesh that is flat along any axis, such as a ground quad with a y extent of 0, gets
    		// a sphere instead of a box.
    		if (bounds.xExtent <= 0 || bounds.yExtent <= 0 || bounds.zExtent <= 0)
    		{
            	mesh.setModelBound(new BoundingSphere());
        		mesh.updateModelBound();
    		}
		
			return;
		}
		if (node.getClass().getName().equals("com.jme.scene.Node")) 
		{
        	List list = ((Node)node).getChildren();
        	if (list == null) {
        		return;
        	}
        	Spatial s;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		s = (Spatial)iter.next();
        		updateBounds(s);
	        }
			return;
		}
	}
	
	public static void collectMeshNames(Spatial node, ArrayList meshNames)
	{
		if (node == null) {
			return;
		}
		// Collects the names of plain TriMeshes depth-first, in child order; Boxes and other
		// subclasses are skipped.
		if (node.getClass().getName().equals("com.jme.scene.TriMesh")) {
			meshNames.add(node.getName());
			return;
		}
		if (node.getClass().getName().equals("com.jme.scene.Node")) {
        	List list = ((Node)node).getChildren();
        	if (list == null) {
        		return;
        	}
        	Spatial s;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		s = (Spatial)iter.next();
        		collectMeshNames(s, meshNames);
	        }
			return;
		}
	}
	
	public Spatial findChildByName(String name, Spatial current) {
		
		if (current == null) {
			return null;
		}
		
		// The spatial itself is tested first. A null name never matches because equals(null) is
		// false.
		if (current.getName()!=null && current.getName().equals(name)) {
			return current;
		}

		// physics nodes are only searched one level deep
		if (current.getClass().getName().equals("com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl") ||
				current.getClass().getName().equals("com.jmex.physics.impl.ode.StaticPhysicsNodeImpl")) {
			// Below a physics node only the direct children are compared, and nothing deeper is
			// searched.
			Node node = (Node)current;
			Spatial child = null;
        	List list = node.getChildren();
        	if (list == null) {
        		return null;
        	}
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		if (child.getName() != null && child.getName().equals(name)) {
        			return child;
        		}
	        }
			return null;
		}
		
		// Plain Nodes are searched depth-first, and the first match in child order wins.
		if (current.getClass().getName().equals("com.jme.scene.Node")) {
			Node node = (Node)current;
			Spatial child = null;
        	List list = node.getChildren();
        	if (list == null) {
        		return null;
        	}
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		child = findChildByName(name, child);
        		if (child != null) {
        			return child;
        		}
	        }
			return null;
		}
		
		if (current.getName() != null && current.getName().equals(name)) {
			return current;
		}
		
		return null;		
	}
    
	/**
	 * collect the TriMesh and Box spatials of a tree
	 */
	private ArrayList collectMeshes(Spatial spatial, ArrayList meshes)
	{
		// The same list is filled and returned. Box is listed next to plain TriMesh because the
		// exact class-name test would otherwise pass it over.
		if (spatial == null) {
			return meshes;
		}
	
		if (spatial.getClass().getName().equals("com.jme.scene.TriMesh"))
		{
			meshes.add((TriMesh)spatial);
			return meshes;
		}
	
		if (spatial.getClass().getName().equals("com.jme.scene.shape.Box"))
		{
			meshes.add((TriMesh)spatial);
			return meshes;
		}
	
		if (spatial.getClass().getName().equals("com.jme.scene.Node"))
		{
        	List list = ((Node)spatial).getChildren();
        	if (list == null) {
        		return meshes;
        	}
        	Spatial s;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		s = (Spatial)iter.next();
				collectMeshes(s, meshes);
        	}
			return meshes;
		}
	
		return meshes;
	}

	public PhysicsSpace getPhysicsSpace()
	{
		// Null before the first landscape and replaced by each reset, so a reference kept across
		// addLandscape2 points to a deleted space.
		return odeSpace;
	}

	    /**
	     * Set by stepModel before each update and read by adjustContact during that update.
	     */
	    protected DynamicPhysicsNode currentNode = null;
	    /**
	     * The last node given to addLandscape2. Its non-null value lets addModelNode proceed, and
	     * resetPhysics leaves it as it is.
	     */
	    private Node landscape = null;
	    
	    String lastModelName = null;
	    String lastPartName = null;
	    String lastLandscapeName = null;
	    String lastAdjustName = null;
	    
	    
	/**
	 * print the tree of a spatial with mesh sizes
	 * 
	 * @param indent
	 * @param s
	 * @param dumped
	 */
	public static void dumpSpatialTree(String indent, Spatial s, ArrayList dumped)
	{	
		
		// A null indent becomes one tab, and each level of children is indented by one more tab.
		String tab = "   ";
		if (indent == null) { indent = tab; }
		
		String name = "";
		if (s != null) name = s.getName();
		if (name == null) name = "---Name Is Null---";
		
		// Dispatch is on the exact class name, so a spatial of any class not listed, including
		// Box, prints nothing.
		if (s.getClass().getName().equals("com.jme.scene.TriMesh"))
		{
			TriMesh mesh = (TriMesh)s;
			System.out.println(indent+"TriMesh="+mesh.getName()+" vert="+mesh.getVertexCount()+" tri="+mesh.getTriangleCount());
			return;
		}
	
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.geometry.OdeMesh"))
		{
			OdeMesh mesh = (OdeMesh)s;
			System.out.println(indent+"OdeMesh="+mesh.getName()+" vert="+mesh.getVertexCount()+" tri="+mesh.getTriangleCount());
			return;
		}
	
		// Physics nodes print no name of their own, only the markers around their children.
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl"))
		{
			Node node = (Node)s;
			System.out.println(indent+"*** Children List Begin");
			
        	List list = node.getChildren();
        	if (list == null) {
        		System.out.println(indent+"*** No Childrens ! ");
        		return;
        	}
        	Spatial child;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		dumpSpatialTree(indent+tab, child, dumped);
	        }
			System.out.println(indent+"*** Children List End");
			return;
		}
		
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.StaticPhysicsNodeImpl"))
		{
			Node node = (Node)s;
			System.out.println(indent+"*** Children List Begin");			
			
        	List list = node.getChildren();
        	if (list == null) {
        		System.out.println(indent+"*** No Childrens ! ");
        		return;
        	}
        	Spatial child;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		dumpSpatialTree(indent+tab, child, dumped);
	        }
			System.out.println(indent+"*** Children List End");
			return;
		}		
		
		if (s.getClass().getName().equals("com.jme.scene.Node"))
		{
			Node node = (Node)s;
			
			System.out.println(indent+s.getName()+" *** Children List Begin");
        	List list = node.getChildren();
        	if (list != null) {
	        	Spatial child;
	        	Iterator iter = list.iterator();
	        	while(iter.hasNext()) {
	        		child = (Spatial)iter.next();
	        		dumpSpatialTree(indent+tab, child, dumped);
		        }
        	}
			System.out.println(indent+"*** Children List End");
			return;
		}
	}
	
	/**
	 * print the tree of a spatial with local and world transforms
	 */
	public static void dumpSpatialDetails(String indent, Spatial s, ArrayList dumped)
	{	
		
		String tab = "   ";
		if (indent == null) { indent = tab; }
		
		String name = "";
		if (s != null) name = s.getName();
		if (name == null) name = "---Name Is Null---";
		
		// Every spatial first prints its name and class. Known classes then add their local and
		// world transforms, and nodes recurse into their children.
		System.out.println(indent+"spatial="+name
				+" class="+s.getClass().getName());
		
		if (s.getClass().getName().equals("com.jme.scene.TriMesh"))
		{
			TriMesh mesh = (TriMesh)s;
			System.out.println(" locTr="+mesh.getLocalTranslation()+
					" locRot="+mesh.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+mesh.getWorldTranslation()+
					" worRot="+mesh.getWorldRotation().toRotationMatrix());
			return;
		}
	
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.geometry.OdeBox"))
		{
			OdeBox mesh = (OdeBox)s;
			System.out.println(" locTr="+mesh.getLocalTranslation()+
					" locRot="+mesh.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+mesh.getWorldTranslation()+
					" worRot="+mesh.getWorldRotation().toRotationMatrix());
			return;
		}
		
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.geometry.OdeMesh"))
		{
			OdeMesh mesh = (OdeMesh)s;
			System.out.println(" locTr="+mesh.getLocalTranslation()+
					" locRot="+mesh.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+mesh.getWorldTranslation()+
					" worRot="+mesh.getWorldRotation().toRotationMatrix());
			return;
		}
	
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl"))
		{
			Node node = (Node)s;
			System.out.println(" locTr="+node.getLocalTranslation()+
					" locRot="+node.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+node.getWorldTranslation()+
					" worRot="+node.getWorldRotation().toRotationMatrix());
			
			System.out.println(indent+"*** Children List Begin");
			
        	List list = node.getChildren();
        	if (list == null) {
        		System.out.println(indent+"*** No Childrens ! ");
        		return;
        	}
        	Spatial child;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		dumpSpatialDetails(indent+tab, child, dumped);
	        }
			System.out.println(indent+"*** Children List End");
			return;
		}
		
		if (s.getClass().getName().equals("com.jmex.physics.impl.ode.StaticPhysicsNodeImpl"))
		{
			Node node = (Node)s;
			System.out.println(" locTr="+node.getLocalTranslation()+
					" locRot="+node.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+node.getWorldTranslation()+
					" worRot="+node.getWorldRotation().toRotationMatrix());
			System.out.println(indent+"*** Children List Begin");			
			
        	List list = node.getChildren();
        	if (list == null) {
        		System.out.println(indent+"*** No Childrens ! ");
        		return;
        	}
        	Spatial child;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		dumpSpatialDetails(indent+tab, child, dumped);
	        }
			System.out.println(indent+"*** Children List End");
			return;
		}		
		
		if (s.getClass().getName().equals("com.jme.scene.Node"))
		{
			Node node = (Node)s;
			System.out.println(" locTr="+node.getLocalTranslation()+
					" locRot="+node.getLocalRotation().toRotationMatrix());
			System.out.println(" worTr="+node.getWorldTranslation()+
					" worRot="+node.getWorldRotation().toRotationMatrix());
			
			System.out.println(indent+"*** Children List Begin");
			
        	// A plain Node without children still prints the end marker, unlike the physics-node
        	// branches.
        	List list = node.getChildren();
        	if (list == null) {
				System.out.println(indent+"*** Children List End");
				return;
        	}
        	Spatial child;
        	Iterator iter = list.iterator();
        	while(iter.hasNext()) {
        		child = (Spatial)iter.next();
        		dumpSpatialDetails(indent+tab, child, dumped);
	        }
			System.out.println(indent+"*** Children List End");
			return;
		}
	}

	
}
