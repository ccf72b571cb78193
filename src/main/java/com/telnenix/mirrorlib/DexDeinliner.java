/*
 * Rewrites a dex file so that app code asks com/telnenix/mirrorlib/MirrorResources for resource
 * ids by name instead of using fixed int values. replaceInlinedResourceIds first scans every
 * R$<type> class and maps each static int field's initial value to its (type, name) pair. It then
 * walks every method body of every other class. Three kinds of instruction are replaced by a
 * const-string of the resource name, an invoke-static of the matching MirrorResources getter and a
 * move-result into the same register: int literals found in that map, sget reads of R fields, and
 * sget-object reads of R$styleable int[] fields.
 */
package com.telnenix.mirrorlib;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.IntEncodedValue;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/** Dex preprocessing class that replaces certain resource-related
 * references with equivalents that work with Mirror.
 *
 * Mostly making resource references non-final.
 */
public class DexDeinliner {
    /**
     * Constant names must equal the suffix of the R$ class names, because isRClass and Resource
     * compare them by name.
     */
    enum ResourceType {
        anim, animator, array, attr, bool, color, dimen, drawable,
        fraction, id, integer, interpolator, layout, menu,
        mipmap, plurals, raw, string, style, styleable, xml
    }

    static class Resource {
        final ResourceType type;
        final String name;

        /**
         * valueOf throws IllegalArgumentException for a string that is not a constant, so callers
         * only pass suffixes already checked by isRClass.
         */
        Resource(String typeStr, String name) {
            type = ResourceType.valueOf(typeStr);
            this.name = name;
        }
        @Override
        public String toString() {
            // Gives text such as "(string, app_name)".
            return String.format("(%s, %s)", type.name(), name);
        }
    }

    /**
     * Maps a resource type to the name of the MirrorResources method that takes the resource name
     * and returns its int id. mirrorGetter builds a reference to that method.
     */
    private static String resourceGetter(Resource res) {
        switch(res.type) {
            case anim:          return "getAnim";
            case animator:      return "getAnimator";
            case array:         return "getArray";
            case attr:          return "getAttr";
            case bool:          return "getBool";
            case color:         return "getColor";
            case dimen:         return "getDimen";
            case drawable:      return "getDrawable";
            case fraction:      return "getFraction";
            case id:            return "getId";
            case integer:       return "getInteger";
            case interpolator:  return "getInterpolator";
            case layout:        return "getLayout";
            case menu:          return "getMenu";
            case mipmap:        return "getMipMap";
            case plurals:       return "getPlurals";
            case raw:           return "getRaw";
            case string:        return "getString";
            case style:         return "getStyle";
            case xml:           return "getXml";

            case styleable:
                throw new IllegalArgumentException(
                        "Styleable arrays should be should be retrieved using "
                      + "MirrorResources#getStyleableArray, not an "
                      + "id-returning resource getter.");
            default:
                throw new IllegalArgumentException("Unsupported resource type: "+res.type);
        }
    }


    /**
     * Wraps a raw resource int so it can serve as a HashMap key. Equality and hash depend only on
     * value, so two Ids built from the same literal find the same map entry.
     */
    static class Id {
        final int value;

        Id(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Id) {
                Id other = (Id) obj;
                return other.value == value;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Integer.valueOf(value).hashCode();
        }
    }

    /**
     * api is passed to the dex loader. The output holds the same classes in the same order, with
     * non-R method bodies rewritten.
     */
    public static void replaceInlinedResourceIds(File inDex, File outDex, int api)
    throws IOException {
        // The resource map is built from the loaded dex before rewriting; a failure while
        // rewriting or writing is printed and thrown on to the caller.
        DexFile df = DexFileFactory.loadDexFile(inDex, api);
        Map<Id, Resource> resMap = createResourceMap(df);
        try {
            DexFile modifiedDex = fixResourceReferences(df, resMap);
            DexFileFactory.writeDexFile(outDex.getPath(), modifiedDex);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * R classes are found among all classes in the dex, and their fields are merged into one map.
     * If two fields share a value, the later put replaces the earlier one, in the set's iteration
     * order.
     */
    private static Map<Id, Resource> createResourceMap(DexFile df) {
        Set<? extends ClassDef> classes = df.getClasses();
        Set<? extends ClassDef> rClasses = getRClasses(classes);
        Map<Id, Resource> resMap = new HashMap<>();
        for (ClassDef def : rClasses) {
            addResources(def, resMap);
        }
        return resMap;
    }

    /**
     * Only static fields with an initial value are recorded. Each value is cast to
     * IntEncodedValue, so a non-int initial value would throw ClassCastException.
     */
    private static void addResources(ClassDef rDef, Map<Id, Resource> resMap) {
        // can't handle inlined int[] intelligently
        // our mirror library handles this one
        String type = getResourceType(rDef.getType());
        // Styleable is skipped here because its fields hold int[] arrays and attribute indexes
        // rather than ids. Those are handled by the sget-object path instead.
        if (type.equals(ResourceType.styleable.name())) {
            return;
        }
        for (Field field : rDef.getStaticFields()) {
            String name = field.getName();
            Resource res = new Resource(type, name);
            EncodedValue value = field.getInitialValue();
            if(value != null) {
                int intValue = ((IntEncodedValue) value).getValue();
                Id id = new Id(intValue);
                resMap.put(id, res);
            }
        }
    }

    /**
     * For example, "Lcom/ex/R$string;" splits into "Lcom/ex/R" and "string;", and dropping the
     * trailing ';' gives "string".
     */
    private static String getResourceType(String rClassType) {
        // type is like "Lpackage/R$type;"
        String type = rClassType.split("\\$")[1];
        // chop off last char
        return type.substring(0, type.length()-1);
    }

    private static Set<ClassDef> getRClasses(Set<? extends ClassDef> classes) {
        Set<ClassDef> rClasses = new HashSet<>();
        for (ClassDef def : classes) {
            if (isRClass(def)) {
                rClasses.add(def);
            }
        }
        return rClasses;
    }

    private static boolean isRClass(ClassDef def) {
        return isRClass(def.getType());
    }

    /**
     * A type with no '/' gives lastIndexOf -1, so the name starts at index 0 and keeps its leading
     * 'L'. For example, "LR$id;" becomes "LR$id", which fails the R$ test.
     */
    private static boolean isRClass(String type) {
        // input type looks like
        // "Lcom/example/package/R$id;"
        // we want just the type R$id in this case
        int baseNameStart = type.lastIndexOf('/') + 1;
        // The trailing ';' is dropped: "Lcom/example/R$id;" gives "R$id", then resType "id".
        String className = type.substring(baseNameStart, type.length()-1);
        // className should look like R$id
        if (className.startsWith("R$")) {
            String resType = className.substring(2);
            for (ResourceType t : ResourceType.values()) {
                if (t.name().equals(resType)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Each class is rebuilt with its own type, flags, superclass, interfaces, annotations and
     * fields. Only the method implementations are swapped for rewritten copies.
     */
    private static DexFile fixResourceReferences(DexFile df, Map<Id, Resource> resMap) throws IOException {
        List<ClassDef> newClasses = new ArrayList<>();
        for (ClassDef def : df.getClasses()) {
            if (isRClass(def)) {
                // R$ classes are kept unchanged
                newClasses.add(def);
                continue;
            } else {
                // look through the methods for any resource IDs used as literals
                List<Method> methods = new ArrayList<>();
                for (Method method : def.getMethods()) {
                    MethodImplementation impl = method.getImplementation();
                    // Abstract and native methods have no code, so they are kept as they are.
                    if (impl == null) {
                        methods.add(method);
                    } else {
                        methods.add(new ImmutableMethod(
                                    method.getDefiningClass(),
                                    method.getName(),
                                    method.getParameters(),
                                    method.getReturnType(),
                                    method.getAccessFlags(),
                                    method.getAnnotations(),
                                    fixMethod(impl, resMap)));
                    }
                }
                newClasses.add(new ImmutableClassDef(def.getType(),
                                                        def.getAccessFlags(),
                                                        def.getSuperclass(),
                                                        def.getInterfaces(),
                                                        def.getSourceFile(),
                                                        def.getAnnotations(),
                                                        def.getFields(),
                                                        methods));
            }
        }
        return dexFileWithClasses(newClasses);
    }

    /**
     * Wraps the list in a set view that only iterates and counts. No duplicate check is made, so
     * the list's order and contents pass straight to the dex writer.
     */
    private static DexFile dexFileWithClasses(final Collection<ClassDef> classes) {
        return new DexFile() {
            @Override
            public Set<? extends ClassDef> getClasses() {
                return new AbstractSet<ClassDef>() {

                    @Override
                    public Iterator<ClassDef> iterator() {
                        return classes.iterator();
                    }

                    @Override
                    public int size() {
                        return classes.size();
                    }

                };
            }
        };
    }

    /**
     * The mutable copy is edited in place while i walks it. The loop reads size each time, and
     * each fix returns how many instructions it added, so i skips them. This keeps the inserted
     * const-string from being checked again. The order of checks matters: a literal that matches a
     * known id wins over the field checks. Static R field reads are rewritten without a log line.
     */
    private static MethodImplementation fixMethod(MethodImplementation impl, Map<Id, Resource> resMap) {
        MutableMethodImplementation mutableImpl = new MutableMethodImplementation(impl);

        List<? extends Instruction> instructions = mutableImpl.getInstructions();
        for(int i=0; i<instructions.size(); i++) {
            Instruction inst = instructions.get(i);
            if (referencesResourceLiteral(inst, resMap)) {
                logModification(inst);
                int instCountChange = fixResourceLiteral(mutableImpl, resMap, i);
                i += instCountChange;
            } else if (referencesStyleableArray(inst)) {
                logModification(inst);
                int instCountChange = fixStyleableArrayReference(mutableImpl, i);
                i += instCountChange;
            } else if (referencesStaticResourceField(inst)) {
                int instCountChange = fixStaticResourceReference(mutableImpl, i);
                i += instCountChange;
            }
        }
        return mutableImpl;
    }

    /**
     * Returns 0 if the instruction no longer holds a mapped literal. Otherwise it returns the 2
     * added by replaceWithMirrorCall. Register A of the literal instruction becomes the
     * destination of the getter's result.
     */
    private static int fixResourceLiteral(
            MutableMethodImplementation mutableImpl,
            Map<Id, Resource> resMap,
            int index) {
        Instruction inst = mutableImpl.getInstructions().get(index);
        Optional<Id> opLiteralId = getResourceId(inst, resMap);
        if (!opLiteralId.isPresent()) {
            return 0;
        }

        Id literalId = opLiteralId.get();

        int register = ((OneRegisterInstruction) inst).getRegisterA();

        Resource res = resMap.get(literalId);
        return replaceWithMirrorCall(mutableImpl, res, register, index);
    }

    private static boolean referencesResourceLiteral(Instruction instruction, Map<Id, Resource> resMap) {
        return getResourceId(instruction, resMap).isPresent();
    }

    /**
     * The literal is looked up as an Id. For example, const v0, 0x7f040001 matches only if some R
     * field had that initial value.
     */
    private static Optional<Id> getResourceId(Instruction instruction, Map<Id, Resource> resMap) {
        if (instruction instanceof NarrowLiteralInstruction) {
            int literal = ((NarrowLiteralInstruction) instruction).getNarrowLiteral();
            Id literalId = new Id(literal);
            if (resMap.containsKey(literalId)) {
                return Optional.of(literalId);
            }
        }
        return Optional.absent();
    }

    /**
     * One register carries the name into the call and then receives the int result. No extra
     * register is needed, but the old value in it is overwritten. index++ places the call at
     * index+1 and the move-result at index+2, right after the replaced instruction.
     */
    private static int replaceWithMirrorCall(
            MutableMethodImplementation mutableImpl,
            Resource res,
            int register,
            int index) {
        // replace the instruction with a
        // const-string vX, "resName"
        mutableImpl.replaceInstruction(index++, constStringInstruction(register, res.name));
        String resMethod = resourceGetter(res);
        // and add a new instruction...
        // invoke-static {vX}, MirrorResources.getResX()
        BuilderInstruction callMirror = callMirrorResources(register, plainGetter(resMethod));
        mutableImpl.addInstruction(index++, callMirror);
        // followed by
        // move-result vX
        mutableImpl.addInstruction(
                index++,
                new BuilderInstruction11x(Opcode.MOVE_RESULT, register));
        // we just added 2 instructions, so return 2
        return 2;
    }

    /**
     * Same result as fixResourceLiteral, but the name comes from the field reference itself.
     * Register A of the sget becomes the target.
     */
    private static int fixStaticResourceReference(
            MutableMethodImplementation mutableImpl,
            int index) {
        Instruction inst = mutableImpl.getInstructions().get(index);
        Optional<Resource> opReferencedRes = getStaticResourceReference(inst);
        if (!opReferencedRes.isPresent()) {
            return 0;
        }

        int register = ((OneRegisterInstruction) inst).getRegisterA();

        Resource res = opReferencedRes.get();
        return replaceWithMirrorCall(mutableImpl, res, register, index);
    }

    /**
     * Only plain SGET, the 32-bit form, is matched. sget-wide, sget-object and the other variants
     * are left unchanged.
     */
    private static Optional<Resource> getStaticResourceReference(Instruction instruction) {
        if (instruction instanceof Instruction21c &&
                Opcode.SGET.equals(instruction.getOpcode())) {
            Reference ref = ((ReferenceInstruction) instruction).getReference();
            if (ref instanceof FieldReference) {
                FieldReference fieldRef = (FieldReference) ref;
                return getResourceFromReference(fieldRef);
            }
        }
        return Optional.absent();
    }

    private static boolean referencesStaticResourceField(Instruction instruction) {
        return getStaticResourceReference(instruction).isPresent();
    }

    /**
     * The field name becomes the resource name, and the R class suffix becomes the type. Both come
     * from the reference, so no lookup in the map is needed.
     */
    private static Optional<Resource> getResourceFromReference(FieldReference ref) {
        // reference should be a sget of a field of some R class
        String definingClass = ref.getDefiningClass();
        if (!isRClass(definingClass)) {
            return Optional.absent();
        }

        String type = getResourceType(definingClass);
        // styleable int fields hold attribute indexes, not ids, so they are loaded as they are
        if (type.equals(ResourceType.styleable.name())) {
            return Optional.absent();
        }
        return Optional.of(new Resource(type, ref.getName()));
    }

    private static MethodReference plainGetter(String methodName) {
        return mirrorGetter(methodName, "I");
    }

    /**
     * Every getter takes one String, the resource name, and returns the given descriptor: "I" for
     * ids, "[I" for styleable arrays.
     */
    private static MethodReference mirrorGetter(String methodName, String returnType) {
        String className = "Lcom/telnenix/mirrorlib/MirrorResources;";
        return new ImmutableMethodReference(
                className,
                methodName,
                Arrays.asList("Ljava/lang/String;"),
                returnType);
    }

    /**
     * The 35c format stores each argument register in 4 bits, so only v0 to v15 fit. Higher
     * registers use the range form with a count of 1 starting at that register.
     */
    private static BuilderInstruction callMirrorResources(int register, MethodReference methodRef) {
        if (register < 16) {
            return new BuilderInstruction35c(
                    Opcode.INVOKE_STATIC, 1, register, 0, 0, 0, 0, methodRef);
        } else {
            return new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE,
                    register, 1, methodRef);
        }
    }

    private static BuilderInstruction constStringInstruction(int register, String string) {
        return new BuilderInstruction21c(
                Opcode.CONST_STRING,
                register,
                new ImmutableStringReference(string));
    }


    private static boolean referencesStyleableArray(Instruction instruction) {
        return getRStyleableArrayName(instruction).isPresent();
    }


    private static int fixStyleableArrayReference(
            MutableMethodImplementation mutableImpl,
            int index) {
        Instruction inst = mutableImpl.getInstructions().get(index);
        Optional<String> opArrayName = getRStyleableArrayName(inst);
        if (!opArrayName.isPresent()) {
            return 0;
        }

        String arrayName = opArrayName.get();

        int register = ((OneRegisterInstruction) inst).getRegisterA();

        // replace the instruction with a
        // const-string vX, "arrayName"
        mutableImpl.replaceInstruction(index++, constStringInstruction(register, arrayName));
        BuilderInstruction callMirror = callMirrorResources(
                register, styleableArrayGetter());
        mutableImpl.addInstruction(index++, callMirror);
        // followed by
        // move-result-object vX
        mutableImpl.addInstruction(
                index++,
                new BuilderInstruction11x(Opcode.MOVE_RESULT_OBJECT, register));
        // we just added 2 instructions, so return 2
        return 2;
    }

    private static MethodReference styleableArrayGetter() {
        return mirrorGetter("getStyleableArray", "[I");
    }

    /**
     * The class check is a substring match on "R$styleable". Only int[] fields read with
     * sget-object qualify, which leaves the int index fields of R$styleable to the other paths.
     */
    private static Optional<String> getRStyleableArrayName(Instruction instruction) {
        if (instruction instanceof Instruction21c &&
                instruction.getOpcode().equals(Opcode.SGET_OBJECT)) {
            Reference ref = ((ReferenceInstruction) instruction).getReference();
            if (ref instanceof FieldReference) {
                FieldReference fieldRef = (FieldReference) ref;
                boolean styleable = fieldRef.getDefiningClass().contains("R$styleable");
                boolean intArray = fieldRef.getType().equals("[I");
                if (styleable && intArray) {
                    return Optional.of(fieldRef.getName());
                }
            }
        }
        return Optional.absent();
    }

    /**
     * Literal instructions print their opcode, register and literal in hex. Styleable array reads
     * print the field name. Any other instruction prints nothing.
     */
    private static void logModification(Instruction inst) {
        if (inst instanceof NarrowLiteralInstruction) {
            NarrowLiteralInstruction narrowLitInst = (NarrowLiteralInstruction) inst;
            System.out.println(
                    "Modifying instruction: "+narrowLitInst.getOpcode()
                    +" v"+((OneRegisterInstruction) inst).getRegisterA()
                    +" "+toHex(narrowLitInst.getNarrowLiteral()));
        } else if (referencesStyleableArray(inst)) {
            OneRegisterInstruction oneReg = (OneRegisterInstruction) inst;
            FieldReference ref = (FieldReference) ((ReferenceInstruction) inst).getReference();
            System.out.printf("Modifying instruction: %s v%d, R$styleable->%s\n",
                    inst.getOpcode(), oneReg.getRegisterA(), ref.getName());

        }
    }

    /**
     * For example, 2130968577 gives "0x7f040001". A negative value keeps its sign after the
     * prefix, so -1 gives "0x-1".
     */
    private static String toHex(int n) {
        return "0x"+Integer.toString(n, 16);
    }
}
