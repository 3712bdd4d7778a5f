package valvadex.agent.weaver;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

/**
 * Stand-in for the agent's load-time weaver, started with -javaagent:agent.jar=plugin.jar. Each @Weaving class
 * of the plug-in jar is a template for the class of the same name: a template method that the class has
 * wraps it (the original is kept as name$origin, and OriginMethod calls in the template call it), one that
 * the class lacks is added, and so is a template field that it lacks. The plug-in jar goes behind the class
 * path, so the real classes load ahead of the templates.
 */
public class Weaver implements ClassFileTransformer, Opcodes {

    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    private final Map<String, ClassReader> templates = new HashMap<String, ClassReader>();

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        JarFile jar = new JarFile(pluginJar);
        Weaver weaver = new Weaver();
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                ClassReader reader = new ClassReader(jar.getInputStream(entry));
                ClassNode node = new ClassNode();
                reader.accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode a : node.invisibleAnnotations == null ? Collections.<AnnotationNode>emptyList() : node.invisibleAnnotations) {
                    if (a.desc.equals(WEAVING)) {
                        weaver.templates.put(node.name, reader);
                    }
                }
            }
        }
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(weaver);
        Logger.println("weaving " + weaver.templates.keySet() + " from " + pluginJar);
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        ClassReader template = templates.get(name);
        if (template == null || redefined != null) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            ClassNode source = new ClassNode();
            template.accept(source, 0);
            for (FieldNode field : source.fields) {
                if (find(target, field.name, field.desc) == null) {
                    target.fields.add(field);
                }
            }
            for (MethodNode method : source.methods) {
                if (method.name.startsWith("<")) {
                    continue;
                }
                MethodNode origin = (MethodNode) find(target, method.name, method.desc);
                if (origin != null) {
                    origin.name += "$origin";
                    origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                    callOrigin(method, target.name, origin);
                }
                target.methods.add(method);
            }
            // the template's stack-map frames are kept: computing frames would load classes
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            Logger.println("woven " + name);
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("Weaver " + name, 10, t);
            return null;
        }
    }

    private static Object find(ClassNode node, String name, String desc) {
        for (FieldNode f : node.fields) {
            if (f.name.equals(name) && f.desc.equals(desc)) {
                return f;
            }
        }
        for (MethodNode m : node.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /** Replaces each OriginMethod call by a call of the original with the method's own arguments. */
    private static void callOrigin(MethodNode method, String owner, MethodNode origin) {
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                InsnList call = new InsnList();
                int slot = 0;
                if (!isStatic) {
                    call.add(new VarInsnNode(ALOAD, slot++));
                }
                for (Type arg : Type.getArgumentTypes(origin.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
                if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
                    call.add(new InsnNode(ACONST_NULL));
                }
                method.instructions.insertBefore(insn, call);
                method.instructions.remove(insn);
            }
        }
    }
}
