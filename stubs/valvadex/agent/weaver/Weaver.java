package valvadex.agent.weaver;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.jar.*;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import valvadex.agent.Logger;

/**
 * Stand-in for the agent's weaver (-javaagent:agent.jar=plugin.jar): it merges each @Weaving template of the plug-in
 * into the class of its name as that loads. The plug-in jar goes behind the class path, so no template hides a real class.
 */
public class Weaver implements ClassFileTransformer, Opcodes {

    private final Map<String, ClassReader> templates = new HashMap<String, ClassReader>();

    public static void premain(String pluginJar, Instrumentation inst) throws Exception {
        Weaver weaver = new Weaver();
        JarFile jar = new JarFile(pluginJar);
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                ClassReader reader = new ClassReader(jar.getInputStream(entry));
                ClassNode node = new ClassNode();
                reader.accept(node, ClassReader.SKIP_CODE);
                if (node.invisibleAnnotations != null
                        && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
                    weaver.templates.put(node.name, reader);
                }
            }
        }
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(weaver);
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        ClassReader template = templates.get(name);
        if (template == null || redefined != null) {
            return null;
        }
        ClassNode target = new ClassNode(), source = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        template.accept(source, 0);
        for (FieldNode field : source.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : source.methods) {
            if (method.name.startsWith("<")) {
                continue;
            }
            for (MethodNode origin : target.methods.toArray(new MethodNode[0])) {
                if (origin.name.equals(method.name) && origin.desc.equals(method.desc)) {
                    origin.name += "$origin";
                    origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                    callOrigin(method, target.name, origin);
                }
            }
            target.methods.add(method);
        }
        // the template's stack-map frames are kept: computing them would load classes
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        Logger.println("woven " + name);
        return writer.toByteArray();
    }

    /** Calls the original, renamed name$origin, with the method's own arguments where it calls OriginMethod. */
    private static void callOrigin(MethodNode method, String owner, MethodNode origin) {
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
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
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
    }
}
