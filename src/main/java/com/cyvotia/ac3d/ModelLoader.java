package com.cyvotia.ac3d;

import com.jme.scene.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Reads an AC3D (.ac) text file into an Ac3dModelLoader that holds its object tree and materials.
 * Names are class path resources (a file path works too); a name or URL that finds nothing gives
 * null. A file that is not AC3D ends in Ac3dLoadException.
 */
public class ModelLoader {

  private static final List OBJECT_TYPES=Arrays.asList(new String[] {"world","poly","group","light"});

  private URL url;
  private LineNumberReader reader;
  // directory of the file, prefixed to its texture names
  private String texturePath;

  private ModelLoader(URL p_url)
  {
    url=p_url;
  }

  /** Builder form: of(url).build() is the model's node, buildCollision() the same with mesh centers. */
  public static ModelLoader of(URL url)
  {
    return new ModelLoader(url);
  }

  public Node build() throws Ac3dLoadException
  {
    return load(url).loadNode();
  }

  public Node buildCollision() throws Ac3dLoadException
  {
    return load(url).loadNodeWithCenters();
  }

  public static Ac3dModelLoader load(String name) throws Ac3dLoadException
  {
    URL found=ClassLoader.getSystemResource(name);
    try
    {
      if ((found==null)&&(new File(name).isFile()))
        found=new File(name).toURI().toURL();
    } catch (IOException ex)
    {
      throw new Ac3dLoadException("cannot read "+name+": "+ex,ex);
    }
    return load(found);
  }

  public static Ac3dModelLoader loadFile(String name) throws Ac3dLoadException
  {
    return load(name);
  }

  public static Ac3dModelLoader loadPath(String name) throws Ac3dLoadException
  {
    return load(name);
  }

  public static Ac3dModelLoader load(URL url) throws Ac3dLoadException
  {
    if (url==null)
      return null;
    Ac3dModel model=new ModelLoader(url).read();
    Ac3dModelLoader loader=new Ac3dModelLoader(url.toString());
    loader.setRootObject(model.root);
    for (Ac3dSurface surface : (ArrayList<Ac3dSurface>)model.surfaces)
      loader.addObject(surface);
    loader.setSourceModel(model);
    return loader;
  }

  private Ac3dModel read() throws Ac3dLoadException
  {
    Ac3dModel model=new Ac3dModel(url);
    texturePath=findTexturePath(url);
    try
    {
      reader=new LineNumberReader(new InputStreamReader(url.openStream(),"ISO-8859-1"));
      try
      {
        String header=reader.readLine();
        if ((header==null)||!header.startsWith("AC3D"))
          throw new Ac3dLoadException(url+" is not an AC3D file");
        Matrix4f identity=new Matrix4f();
        identity.setIdentity();
        String[] tokens;
        while ((tokens=nextLine())!=null)
        {
          if (tokens[0].equals("MATERIAL"))
            model.surfaces.add(readMaterial(tokens));
          else if (tokens[0].equals("OBJECT"))
          {
            Ac3dObject obj=readObject(tokens,identity);
            if (model.root==null)
              model.root=obj;
            else
              model.root.getChildren().add(obj);
          }
        }
      } finally
      {
        reader.close();
      }
    } catch (IOException ex)
    {
      throw new Ac3dLoadException("cannot read "+url+": "+ex,ex);
    } catch (RuntimeException ex)
    {
      // a missing or malformed number
      throw new Ac3dLoadException(url+" line "+reader.getLineNumber()+": "+ex,ex);
    }
    return model;
  }

  // MATERIAL "name" rgb r g b  amb r g b  emis r g b  spec r g b  shi n  trans t
  private Ac3dSurface readMaterial(String[] t)
  {
    Color3f diffuse=new Color3f(1,1,1);
    Color3f ambient=new Color3f(0.2f,0.2f,0.2f);
    Color3f emissive=new Color3f(0,0,0);
    Color3f specular=new Color3f(0.5f,0.5f,0.5f);
    float shininess=10;
    float transparency=0;
    for (int i=2;i<t.length;i++)
    {
      if (t[i].equals("rgb"))
        diffuse=readColor(t,i);
      else if (t[i].equals("amb"))
        ambient=readColor(t,i);
      else if (t[i].equals("emis"))
        emissive=readColor(t,i);
      else if (t[i].equals("spec"))
        specular=readColor(t,i);
      else if (t[i].equals("shi"))
        shininess=Float.parseFloat(t[i+1]);
      else if (t[i].equals("trans"))
        transparency=Float.parseFloat(t[i+1]);
    }
    return new Ac3dSurface(diffuse,ambient,emissive,specular,shininess,transparency);
  }

  private Color3f readColor(String[] t,int i)
  {
    return new Color3f(Float.parseFloat(t[i+1]),Float.parseFloat(t[i+2]),Float.parseFloat(t[i+3]));
  }

  /**
   * Reads one OBJECT up to and with its kids. parentToModel maps the parent's coordinates to the
   * model's; the object's own rot and loc are applied after it.
   */
  private Ac3dObject readObject(String[] header,Matrix4f parentToModel) throws IOException, Ac3dLoadException
  {
    Ac3dObject obj=new Ac3dObject(OBJECT_TYPES.indexOf(header[1]));
    Matrix3f rot=new Matrix3f();
    rot.setIdentity();
    Vector3f loc=new Vector3f();
    String[] t;
    while ((t=nextLine())!=null)
    {
      String key=t[0];
      if (key.equals("name"))
        obj.setName(t[1]);
      else if (key.equals("data"))
        skipData(Integer.parseInt(t[1]));
      else if (key.equals("texture"))
        obj.setTexture(texturePath,t[1]);
      else if (key.equals("texrep"))
        obj.setTextureRepeat(Float.parseFloat(t[1]),Float.parseFloat(t[2]));
      else if (key.equals("texoff"))
        obj.setTextureOffset(Float.parseFloat(t[1]),Float.parseFloat(t[2]));
      else if (key.equals("rot"))
      {
        float[] m=new float[9];
        for (int i=0;i<9;i++)
          m[i]=Float.parseFloat(t[i+1]);
        rot=new Matrix3f(m);
      }
      else if (key.equals("loc"))
        loc=new Vector3f(Float.parseFloat(t[1]),Float.parseFloat(t[2]),Float.parseFloat(t[3]));
      else if (key.equals("crease"))
        obj.setCrease(Float.parseFloat(t[1]));
      else if (key.equals("numvert"))
      {
        Matrix4f toModel=objectToModel(parentToModel,rot,loc);
        Point3f[] points=new Point3f[Integer.parseInt(t[1])];
        for (int i=0;i<points.length;i++)
        {
          String[] v=nextLine();
          points[i]=new Point3f(Float.parseFloat(v[0]),Float.parseFloat(v[1]),Float.parseFloat(v[2]));
          toModel.transform(points[i]);
        }
        obj.setVertices(points);
      }
      else if (key.equals("numsurf"))
      {
        int count=Integer.parseInt(t[1]);
        for (int i=0;i<count;i++)
          readSurface(obj,nextLine());
      }
      else if (key.equals("kids"))
      {
        Matrix4f toModel=objectToModel(parentToModel,rot,loc);
        int count=Integer.parseInt(t[1]);
        for (int i=0;i<count;i++)
        {
          String[] child=nextLine();
          if ((child==null)||!child[0].equals("OBJECT"))
            throw new Ac3dLoadException(url+" line "+reader.getLineNumber()+": OBJECT expected");
          obj.getChildren().add(readObject(child,toModel));
        }
        return obj;
      }
      // url, hidden, locked, folded, subdiv: not used
    }
    return obj;
  }

  private Matrix4f objectToModel(Matrix4f parentToModel,Matrix3f rot,Vector3f loc)
  {
    Matrix4f result=new Matrix4f(rot,loc,1);
    result.mul(parentToModel,result);
    return result;
  }

  /**
   * SURF flags, mat index, refs n and n lines "index u v". The polygon is split into a fan of
   * triangles; a line (by its flags, or with fewer than 3 refs) gives none.
   */
  private void readSurface(Ac3dObject obj,String[] surf) throws IOException, Ac3dLoadException
  {
    if ((surf==null)||!surf[0].equals("SURF"))
      throw new Ac3dLoadException(url+" line "+reader.getLineNumber()+": SURF expected");
    int flags=Integer.decode(surf[1]).intValue();
    int material=0;
    String[] t;
    while ((t=nextLine())!=null)
    {
      if (t[0].equals("mat"))
        material=Integer.parseInt(t[1]);
      else if (t[0].equals("refs"))
      {
        int count=Integer.parseInt(t[1]);
        int[] indices=new int[count];
        float[][] uv=new float[count][2];
        for (int i=0;i<count;i++)
        {
          String[] ref=nextLine();
          indices[i]=Integer.parseInt(ref[0]);
          if (ref.length>2)
          {
            uv[i][0]=Float.parseFloat(ref[1]);
            uv[i][1]=Float.parseFloat(ref[2]);
          }
        }
        for (int i=1;((flags&0x0F)==0)&&(i+1<count);i++)
        {
          obj.addPolygon(material,flags,new Polygon(obj,
              new int[] {indices[0],indices[i],indices[i+1]},
              new float[][] {uv[0],uv[i],uv[i+1]},(flags&0x10)!=0));
        }
        return;
      }
    }
  }

  // "data n" is followed by n characters of text, then a line end
  private void skipData(int count) throws IOException
  {
    for (int i=0;i<count;i++)
      reader.read();
    reader.readLine();
  }

  /** The next non-blank line split at blanks; a "quoted string" is one token, without quotes. */
  private String[] nextLine() throws IOException
  {
    String line;
    while ((line=reader.readLine())!=null)
    {
      ArrayList tokens=new ArrayList();
      int i=0;
      while (i<line.length())
      {
        char c=line.charAt(i);
        if (Character.isWhitespace(c))
          i++;
        else if (c=='"')
        {
          int end=line.indexOf('"',i+1);
          if (end<0)
            end=line.length();
          tokens.add(line.substring(i+1,end));
          i=end+1;
        }
        else
        {
          int end=i;
          while ((end<line.length())&&!Character.isWhitespace(line.charAt(end)))
            end++;
          tokens.add(line.substring(i,end));
          i=end;
        }
      }
      if (tokens.size()>0)
        return (String[])tokens.toArray(new String[0]);
    }
    return null;
  }

  /**
   * The builders look a texture up as a class path resource at texture path plus name, so the
   * path is the file's folder relative to the class path when it lies there, else its URL folder.
   */
  private static String findTexturePath(URL url)
  {
    String folder=url.toString().substring(0,url.toString().lastIndexOf('/')+1);
    int inJar=folder.indexOf("!/");
    if (inJar>=0)
      return folder.substring(inJar+2);
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      String root=new File(entry).getAbsoluteFile().toURI().toString();
      if (root.endsWith("/")&&folder.startsWith(root))
        return folder.substring(root.length());
    }
    return folder;
  }
}
