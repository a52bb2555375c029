/*
 * Builds the graph in two passes. analyse feeds each task's class file through ClassReader into
 * GraphClassVisitor, which adds a ClassObject and its MethodObjects to the shared graph and gives
 * each method a GraphMethodVisitor that logs calls, SQL strings and thrown exceptions into
 * rawCallees. Only after every class is read does resolve turn those entries into callees, because
 * a call's target class may be read later. resolve must follow all readClass calls, and it empties
 * the buffer, so a second resolve adds nothing.
 */
package live.document.scanner.asm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.scanner.AnnotationObject;
import live.document.scanner.CallGraph;
import live.document.scanner.CallSqlObject;
import live.document.scanner.ClassObject;
import live.document.scanner.ExceptionObject;
import live.document.scanner.FieldObject;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads class files into a CallGraph. Calls are kept as written until every class is read, then
 * each is resolved to the method of the graph class that declares it (the owner, else its nearest
 * ancestor in the graph: the superclass chain first, then the interfaces); calls into classes
 * outside the graph are dropped. javac's bridge methods are left out.
 */
public class AsmCallGraphGenerator {
    /**
     * Both passes read the SQL method names from it: the method visitors while reading,
     * isSqlMethod while resolving.
     */
    private final VisitConfig visitConfig;
    /**
     * One graph per generator, so classes from repeated analyse calls pile up in it.
     */
    private final CallGraph graph = new CallGraph();
    /**
     * Per method, in bytecode order: a call as written ({owner, name, desc}, or {owner, name, desc,
     * sql} for a call that may run SQL) or a ready callee.
     */
    private final Map<MethodObject, List<Object>> rawCallees = new LinkedHashMap<>();

    public AsmCallGraphGenerator(VisitConfig visitConfig) {
        this.visitConfig = visitConfig.normalize();
    }

    public CallGraph analyse(Stream<ParseClassTask> tasks) {
        tasks.forEach(task -> {
            try {
                // ClassReader needs the whole file, so it is read fully into memory.
                readClass(Files.readAllBytes(Paths.get(task.getFileName())), task.getModule());
            } catch (IOException e) {
                // The first unreadable file aborts everything: classes read before it stay in the
                // graph, but none of their calls are resolved.
                throw new UncheckedIOException("Failed to read class " + task.getFileName(), e);
            }
        });
        return resolve();
    }

    void readClass(byte[] classBytes, String module) {
        // Stack map frames are not needed to follow calls, so ASM is told to skip them.
        new ClassReader(classBytes).accept(new GraphClassVisitor(module), ClassReader.SKIP_FRAMES);
    }

    CallGraph resolve() {
        rawCallees.forEach((method, raws) -> {
            for (Object raw : raws) {
                if (raw instanceof LogicObject) {
                    method.addCallee((LogicObject) raw);
                } else {
                    // Either {owner, name, desc} or {owner, name, desc, sql}; only the
                    // four-element form, made for names that look like SQL methods, can mark SQL.
                    String[] call = (String[]) raw;
                    MethodObject callee = findDeclared(call[0], call[1], call[2]);
                    // The SQL check runs before the callee is added, so the CallSqlObject comes
                    // before the method it is passed to in callee order.
                    if (call.length > 3 && isSqlMethod(call[0], call[1], callee)) {
                        method.setExecSql(true);
                        // The SQL slot is null when no string constant was pending; the method is
                        // still marked execSql.
                        if (call[3] != null) {
                            method.addCallee(new CallSqlObject(call[3]));
                        }
                    }
                    // Calls into classes outside the graph, or to methods that no graph class
                    // declares, are dropped here.
                    if (callee != null) {
                        method.addCallee(callee);
                    }
                }
            }
        });
        // Cleared so that a repeat resolve adds no duplicate callees.
        rawCallees.clear();
        return graph;
    }

    /**
     * A SQL method is named bare, or with the class written in the call or the class that declares
     * the method the call resolves to.
     */
    private boolean isSqlMethod(String owner, String name, MethodObject callee) {
        // E.g. with "a.Dao.exec" configured, a call written as b.UserDao.exec that resolves to a
        // method declared in a.Dao matches through the third test, while c.Other.exec matches
        // none.
        Set<String> sqlMethodNames = visitConfig.getSqlExecuteMethodNames();
        return sqlMethodNames.contains(name) || sqlMethodNames.contains(owner + "." + name)
                || callee != null && sqlMethodNames.contains(callee.getClassName() + "." + name);
    }

    private MethodObject findDeclared(String owner, String name, String desc) {
        // Depth-first: a parent goes to the front and is tried next, interfaces go to the back.
        // For C extends B implements I, where B implements J, the order is C, B, B's parent, I, J.
        Deque<String> candidates = new ArrayDeque<>(List.of(owner));
        while (!candidates.isEmpty()) {
            ClassObject cls = graph.findClass(candidates.poll());
            // A class outside the graph ends its branch, since its own parents and interfaces are
            // unknown; a method inherited through such a class is not found.
            if (cls == null) {
                continue;
            }
            // Name and descriptor must both match, so overloads resolve exactly; the first match
            // in declaration order wins.
            MethodObject method = cls.getMethods().stream()
                    .filter(m -> m.getMethodName().equals(name) && m.getMethodDesc().equals(desc))
                    .findFirst().orElse(null);
            if (method != null) {
                return method;
            }
            if (cls.getParent() != null) {
                candidates.addFirst(cls.getParent());
            }
            candidates.addAll(cls.getInterfaces());
        }
        return null;
    }

    private static String dotted(String internalName) {
        // superName is null for java.lang.Object, and that null is kept.
        return internalName == null ? null : internalName.replace('/', '.');
    }

    private static Object annotationValue(Object value) {
        // Class literals arrive as ASM Type and are stored by dotted name, e.g.
        // "java.lang.String".
        return value instanceof Type ? ((Type) value).getClassName() : value;
    }

    /**
     * Fills the values of an annotation, or of an array inside it.
     */
    private static class ValuesVisitor extends AnnotationVisitor {
        /**
         * Exactly one of these is non-null: the map for a top-level annotation, the list for an
         * array being filled.
         */
        private final Map<String, Object> values;
        private final List<Object> array;

        ValuesVisitor(Map<String, Object> values, List<Object> array) {
            super(Opcodes.ASM9);
            this.values = values;
            this.array = array;
        }

        private void put(String name, Object value) {
            // Inside an array the element name is null and is ignored; elements are appended in
            // order.
            if (array != null) {
                array.add(value);
            } else {
                values.put(name, value);
            }
        }

        @Override
        public void visit(String name, Object value) {
            // ASM passes primitive arrays such as int[] as one value instead of through
            // visitArray; boxing them into a List lets every array be read the same way.
            if (value != null && value.getClass().isArray()) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    list.add(java.lang.reflect.Array.get(value, i));
                }
                put(name, list);
            } else {
                put(name, annotationValue(value));
            }
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            // Only the constant name is kept, e.g. "READ"; the enum's type descriptor is dropped.
            put(name, value);
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            // The list goes into place before ASM fills it through the returned visitor.
            List<Object> list = new ArrayList<>();
            put(name, list);
            return new ValuesVisitor(null, list);
        }
    }

    private static AnnotationVisitor annotation(List<AnnotationObject> annotations, String descriptor) {
        // "Llive/document/annotation/Doc;" becomes "live.document.annotation.Doc", the form
        // MethodObject compares against.
        AnnotationObject annotation = new AnnotationObject(Type.getType(descriptor).getClassName());
        annotations.add(annotation);
        return new ValuesVisitor(annotation.getValues(), null);
    }

    private class GraphClassVisitor extends ClassVisitor {
        private final String module;
        /**
         * Set by visit, which ASM calls first, so every later callback can use it.
         */
        private ClassObject classObject;

        GraphClassVisitor(String module) {
            super(Opcodes.ASM9);
            this.module = module;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // newClass replaces an earlier class of the same name, so a class read twice keeps
            // only its last copy in the graph, while the first copy's methods stay in rawCallees
            // and are resolved too.
            classObject = graph.newClass(dotted(name), dotted(superName), module);
            classObject.setInterfaces(Arrays.stream(interfaces).map(AsmCallGraphGenerator::dotted).collect(Collectors.toList()));
            classObject.setEnum((access & Opcodes.ACC_ENUM) != 0);
            classObject.setSynthetic((access & Opcodes.ACC_SYNTHETIC) != 0);
        }

        @Override
        public void visitSource(String source, String debug) {
            // Without this call, or with a null source, ClassObject derives a file name from the
            // class name.
            classObject.setSourceFileName(source);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // The visible flag is ignored, so runtime-invisible annotations are recorded too.
            return annotation(classObject.getAnnotations(), descriptor);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            // The value is the constant ASM reads for a field with a ConstantValue attribute, else
            // null; returning null skips the field's annotations.
            classObject.getFields().add(new FieldObject(name, access, value));
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // A call written against a bridge's erased descriptor then matches nothing in this
            // class, and the search moves on to its ancestors.
            if ((access & Opcodes.ACC_BRIDGE) != 0) {
                return null;
            }
            MethodObject method = classObject.newMethod(name, descriptor, signature);
            method.setModifiers(access);
            List<Object> raws = new ArrayList<>();
            // The list is registered before the body is visited and filled as ASM walks the code.
            rawCallees.put(method, raws);
            return new GraphMethodVisitor(method, raws);
        }
    }

    private class GraphMethodVisitor extends MethodVisitor {
        private final MethodObject method;
        private final List<Object> raws;
        /**
         * Read once per method visitor from the shared config.
         */
        private final Set<String> sqlMethodNames = visitConfig.getSqlExecuteMethodNames();
        /**
         * The SQL of the next SQL call: the first string constant since the last call that took a
         * reference argument.
         */
        private String sql;
        /**
         * Exceptions being constructed: {class, message}.
         */
        private final Deque<String[]> newObjects = new ArrayDeque<>();
        /**
         * The object whose constructor call is the last instruction: thrown when ATHROW follows.
         */
        private String[] constructed;

        GraphMethodVisitor(MethodObject method, List<Object> raws) {
            super(Opcodes.ASM9);
            this.method = method;
            this.raws = raws;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return annotation(method.getAnnotations(), descriptor);
        }

        @Override
        public void visitLdcInsn(Object value) {
            // Every instruction callback clears constructed first, so a NEW ... <init> only counts
            // when ATHROW is the very next instruction; labels and line numbers do not clear it.
            constructed = null;
            if (value instanceof String) {
                // Only the first string is kept: after ldc "SELECT * FROM T WHERE A = ?" and ldc
                // "x", the next SQL call gets the SELECT.
                if (sql == null) {
                    sql = (String) value;
                }
                // The string also becomes the message of the innermost object under construction
                // if it has none yet: new X("bad id") records {X, "bad id"}.
                if (!newObjects.isEmpty() && newObjects.peek()[1] == null) {
                    newObjects.peek()[1] = (String) value;
                }
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            constructed = null;
            if (opcode == Opcodes.NEW) {
                // Every NEW is pushed, not only exceptions; an entry leaves the stack only through
                // its matching constructor call.
                newObjects.push(new String[]{dotted(type), null});
            }
        }

        @Override
        public void visitInsn(int opcode) {
            // NEW X, DUP, LDC "msg", INVOKESPECIAL X.<init>, ATHROW records X with "msg"; throwing
            // a variable or a factory result records nothing.
            if (opcode == Opcodes.ATHROW && constructed != null) {
                method.getExceptions().add(new ExceptionObject(method, constructed[0], constructed[1]));
            }
            constructed = null;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            constructed = null;
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            constructed = null;
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            constructed = null;
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            constructed = null;
        }

        @Override
        public void visitIincInsn(int varIndex, int increment) {
            constructed = null;
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            constructed = null;
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            constructed = null;
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            constructed = null;
        }

        /**
         * A call whose method is named as a SQL method, bare or with some class: resolve() decides.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            constructed = null;
            String ownerName = dotted(owner);
            // Matches loosely by bare name: a configured "a.Dao.exec" catches every call named
            // exec, and resolve narrows it by class later.
            if (sqlMethodNames.stream().anyMatch(n -> n.equals(name) || n.endsWith("." + name))) {
                // The pending SQL is attached and used up, so each string goes with at most one
                // SQL call.
                raws.add(new String[]{ownerName, name, descriptor, sql});
                sql = null;
            } else {
                raws.add(new String[]{ownerName, name, descriptor});
                // A call that takes an object or array argument drops the pending SQL, as the
                // string may have gone into it; calls with only primitive arguments keep it.
                if (Arrays.stream(Type.getArgumentTypes(descriptor)).anyMatch(t -> t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY)) {
                    sql = null;
                }
            }
            // Only the top entry is checked: for new A(new B()), B's constructor pops B, then A's
            // pops A.
            if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)
                    && !newObjects.isEmpty() && newObjects.peek()[0].equals(ownerName)) {
                constructed = newObjects.pop();
            }
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
            // invokedynamic constructs nothing, so any pending throw candidate is cleared.
            constructed = null;
            for (Object argument : bootstrapMethodArguments) {
                // Method handles among the bootstrap arguments, such as a lambda's body or a
                // method reference target, are logged as plain calls; the bootstrap method itself
                // is not. These entries never carry SQL and leave the pending string in place.
                if (argument instanceof Handle) {
                    Handle handle = (Handle) argument;
                    raws.add(new String[]{dotted(handle.getOwner()), handle.getName(), handle.getDesc()});
                }
            }
        }
    }
}
