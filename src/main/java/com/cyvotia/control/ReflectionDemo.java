/*
 * Prints the name field and getName() of one NamedPlane through its own type and through a
 * NamedModel reference; field access resolves by the reference's declared type, while an
 * overridden instance method resolves by the object's class.
 */
package com.cyvotia.control;

public class ReflectionDemo {

    public static void main(String[] args) {
        
        NamedPlane tp=new NamedPlane();
        
        NamedModel tm=null;
        tm=tp;
        
        System.out.println("tp:"+tp.name);
        System.out.println("tp:"+((NamedModel)tp).name);
        System.out.println("tm:"+tm.name);
        System.out.println("tp getName:"+tp.getName());     
         System.out.println("tm getName:"+tm.getName());  
        
    }
    
    
   

}
