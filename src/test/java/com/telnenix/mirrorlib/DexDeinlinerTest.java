/*
 * Tests DexDeinliner.replaceInlinedResourceIds end to end on small dex files built in memory with
 * dexlib2. Each test builds a method body. writeInput wraps it as Main.run beside a set of R
 * classes and writes the dex. rewrite then runs the deinliner at api 15 and captures console
 * output into printed, and instructions reloads the result and turns each instruction into text
 * through render. The expected lists show an inlined id or R field read replaced by a const-string
 * of the field name, a MirrorResources call chosen by resource type, and a move-result into the
 * original register, while other code is left as it was.
 */
package com.telnenix.mirrorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MethodImplementationBuilder;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21ih;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21t;
import org.jf.dexlib2.builder.instruction.BuilderInstruction31i;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.value.ImmutableIntEncodedValue;
import org.jf.dexlib2.util.ReferenceUtil;
import org.jf.util.ExceptionWithContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexDeinlinerTest {
    private static final String MAIN = "Lcom/example/Main;";
    /**
     * Prefix of each rendered MirrorResources method reference; the tests append the getter name
     * and signature.
     */
    private static final String MIRROR = "Lcom/telnenix/mirrorlib/MirrorResources;->";
    /**
     * Each id below is the initial value writeInput gives to one app R field, and the tests expect
     * a const holding that value to be traced back to the field's name and type.
     */
    private static final int APP_NAME = 0x7f040000;
    private static final int LAYOUT_MAIN = 0x7f030000;
    private static final int MIPMAP_ICON = 0x7f050000;
    private static final int FOO_BAR = 0x7f090000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by rewrite to the combined stdout and stderr text of its last run.
     */
    private String printed;

    @Test
    public void rewritesInlinedIdAndStyleableArrayAndLogsEach() throws IOException {
        // The README's example runs on this input.
        File out = rewrite(new File("target/example-in.dex"),
                new BuilderInstruction31i(Opcode.CONST, 0, APP_NAME),
                sget(Opcode.SGET_OBJECT, 0, "Lcom/example/R$styleable;", "MyView", "[I"));
        assertEquals(Arrays.asList(
                "const-string v0 \"app_name\"",
                "invoke-static {v0} " + MIRROR + "getString(Ljava/lang/String;)I",
                "move-result v0",
                "const-string v0 \"MyView\"",
                "invoke-static {v0} " + MIRROR + "getStyleableArray(Ljava/lang/String;)[I",
                "move-result-object v0",
                "return-void"), instructions(out, MAIN, "run"));
        // Each rewritten instruction is expected to be logged once, in code order, with the
        // literal printed in hex and the field shown by its short class name.
        assertEquals("Modifying instruction: CONST v0 0x7f040000\n"
                + "Modifying instruction: SGET_OBJECT v0, R$styleable->MyView\n", printed);
    }

    @Test
    public void getterFollowsResourceTypeAndBranchesStillLand() throws IOException {
        // Three registers make v1 and v2 valid; const/high16 stores only the top 16 bits, which
        // works because LAYOUT_MAIN's low half is zero.
        MethodImplementationBuilder code = code(3,
                new BuilderInstruction21ih(Opcode.CONST_HIGH16, 1, LAYOUT_MAIN));
        // Before the rewrite, const/high16 takes 2 code units and this if-eqz sits at unit 2, then
        // const takes 3 units, so return-void is at unit 7 and the offset is +5.
        code.addInstruction(new BuilderInstruction21t(Opcode.IF_EQZ, 1, code.getLabel("end")));
        code.addInstruction(new BuilderInstruction31i(Opcode.CONST, 2, MIPMAP_ICON));
        // The label is added before writeInput appends return-void, so it binds to that
        // return-void and the branch targets it.
        code.addLabel("end");
        // if-eqz sits at code unit 6; return-void follows 2 + 6 units later.
        assertEquals(Arrays.asList(
                "const-string v1 \"main\"",
                "invoke-static {v1} " + MIRROR + "getLayout(Ljava/lang/String;)I",
                "move-result v1",
                "if-eqz v1 +8",
                "const-string v2 \"icon\"",
                "invoke-static {v2} " + MIRROR + "getMipMap(Ljava/lang/String;)I",
                "move-result v2",
                "return-void"), instructions(rewrite(code, tmp.newFile("in.dex")), MAIN, "run"));
    }

    @Test
    public void sgetOfLibraryRFieldBecomesMirrorCall() throws IOException {
        // The library field is neither final nor initialised, yet the test expects its read to
        // become a getId call by field name.
        assertEquals(Arrays.asList(
                "const-string v0 \"button\"",
                "invoke-static {v0} " + MIRROR + "getId(Ljava/lang/String;)I",
                "move-result v0",
                "return-void"), instructions(rewrite(tmp.newFile("in.dex"),
                        sget(Opcode.SGET, 0, "Lcom/lib/R$id;", "button", "I")), MAIN, "run"));
    }

    @Test
    public void registerAboveV15UsesRangeInvoke() throws IOException {
        // Seventeen registers make v16 valid; the non-range invoke-static holds each argument
        // register in four bits, so it can only reach v0 to v15, and the range form is expected.
        File out = rewrite(code(17, new BuilderInstruction31i(Opcode.CONST, 16, APP_NAME)),
                tmp.newFile("in.dex"));
        assertEquals(Arrays.asList(
                "const-string v16 \"app_name\"",
                "invoke-static/range {v16} " + MIRROR + "getString(Ljava/lang/String;)I",
                "move-result v16",
                "return-void"), instructions(out, MAIN, "run"));
    }

    @Test
    public void leavesUnrelatedCodeAndRClassesAlone() throws IOException {
        // 0x7f0f0000 matches no R field's value, and FOO_BAR matches R$foo.bar; both consts, the
        // sget of R$foo and the int styleable entry are all expected to stay as they are.
        File out = rewrite(tmp.newFile("in.dex"),
                new BuilderInstruction31i(Opcode.CONST, 0, 0x7f0f0000),
                new BuilderInstruction31i(Opcode.CONST, 1, FOO_BAR),
                sget(Opcode.SGET, 1, "Lcom/example/R$foo;", "bar", "I"),
                sget(Opcode.SGET, 0, "Lcom/example/R$styleable;", "MyView_attr", "I"));
        assertEquals(Arrays.asList(
                "const v0 7f0f0000",
                "const v1 7f090000",
                "sget v1 Lcom/example/R$foo;->bar:I",
                "sget v0 Lcom/example/R$styleable;->MyView_attr:I",
                "return-void"), instructions(out, MAIN, "run"));
        // The R class's own code keeps its const of APP_NAME.
        assertEquals(Arrays.asList("const v0 7f040000", "return-void"),
                instructions(out, "Lcom/example/R$string;", "check"));
        // Null means onAbstract still exists and has no code; a method that was gone would throw
        // AssertionError instead.
        assertNull(instructions(out, MAIN, "onAbstract"));
    }

    @Test
    public void failuresReachTheCaller() throws IOException {
        File in = tmp.newFile("notes.txt");
        // Not a dex, so the load inside the deinliner fails with dexlib2's ExceptionWithContext.
        Files.write(in.toPath(), "not a dex".getBytes("UTF-8"));
        assertThrows(ExceptionWithContext.class,
                () -> DexDeinliner.replaceInlinedResourceIds(in, tmp.newFile("out.dex"), 15));
        // An empty body; writeInput adds the return-void.
        File dex = writeInput(code(1), tmp.newFile("in.dex"));
        // The directory "missing" is never created, so writing the output fails with an
        // IOException.
        assertThrows(IOException.class, () -> DexDeinliner.replaceInlinedResourceIds(
                dex, new File(tmp.getRoot(), "missing/out.dex"), 15));
    }

    /**
     * Adds the instructions in order to a builder with the given register count; callers may add
     * more afterwards.
     */
    private static MethodImplementationBuilder code(int registers, BuilderInstruction... instructions) {
        MethodImplementationBuilder code = new MethodImplementationBuilder(registers);
        for (BuilderInstruction inst : instructions) {
            code.addInstruction(inst);
        }
        return code;
    }

    /**
     * Builds a 21c static field read of rClass->name:type into the register.
     */
    private static BuilderInstruction sget(Opcode opcode, int register, String rClass, String name, String type) {
        return new BuilderInstruction21c(opcode, register, new ImmutableFieldReference(rClass, name, type));
    }

    private File rewrite(File in, BuilderInstruction... instructions) throws IOException {
        return rewrite(code(1, instructions), in);
    }

    /** Rewrites a dex whose Main.run holds code into out.dex, keeping what it printed. */
    private File rewrite(MethodImplementationBuilder code, File in) throws IOException {
        // The same output name is used each time, and each test calls rewrite once.
        File out = new File(tmp.getRoot(), "out.dex");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Auto-flush is on, and stderr is pointed at the same stream, so printed keeps both
        // outputs in the order they were written.
        System.setOut(new PrintStream(bytes, true));
        System.setErr(System.out);
        try {
            DexDeinliner.replaceInlinedResourceIds(writeInput(code, in), out, 15);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        // Decodes with the platform default charset.
        printed = bytes.toString();
        return out;
    }

    /** Writes a dex with the app's R classes and a class Main whose method run holds code. */
    private static File writeInput(MethodImplementationBuilder code, File dex) throws IOException {
        // Appends to the caller's builder, so passing the same builder twice would add two
        // return-voids.
        code.addInstruction(new BuilderInstruction10x(Opcode.RETURN_VOID));
        int publicStatic = AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue();
        int abstractMethod = AccessFlags.PUBLIC.getValue() | AccessFlags.ABSTRACT.getValue();
        MethodImplementationBuilder check = code(1, new BuilderInstruction31i(Opcode.CONST, 0, APP_NAME),
                new BuilderInstruction10x(Opcode.RETURN_VOID));
        List<ClassDef> classes = new ArrayList<>();
        // Main is flagged abstract because it declares the code-less method onAbstract.
        classes.add(classDef(MAIN, AccessFlags.ABSTRACT.getValue(), Collections.<ImmutableField>emptyList(),
                Arrays.asList(method(MAIN, "run", publicStatic, code),
                        method(MAIN, "onAbstract", abstractMethod, null))));
        // R$string also holds a method that loads APP_NAME, which shows whether R classes
        // themselves are rewritten.
        classes.add(classDef("Lcom/example/R$string;", 0, Arrays.asList(id("R$string", "app_name", APP_NAME)),
                Arrays.asList(method("Lcom/example/R$string;", "check", publicStatic, check))));
        classes.add(rClass("Lcom/example/R$layout;", id("R$layout", "main", LAYOUT_MAIN)));
        classes.add(rClass("Lcom/example/R$mipmap;", id("R$mipmap", "icon", MIPMAP_ICON)));
        classes.add(rClass("Lcom/example/R$foo;", id("R$foo", "bar", FOO_BAR)));
        // MyView is an int array with no initial value; MyView_attr is an int with initial value
        // 0, which the tests expect to be left alone.
        classes.add(rClass("Lcom/example/R$styleable;",
                new ImmutableField("Lcom/example/R$styleable;", "MyView", "[I", publicStatic, null, null),
                new ImmutableField("Lcom/example/R$styleable;", "MyView_attr", "I", publicStatic,
                        new ImmutableIntEncodedValue(0), null)));
        // A library's R: non-final, with its value set at run time.
        classes.add(rClass("Lcom/lib/R$id;",
                new ImmutableField("Lcom/lib/R$id;", "button", "I", publicStatic, null, null)));
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(classes));
        return dex;
    }

    /**
     * Builds a public static final int field with an initial value, in the form of an app's R
     * entry.
     */
    private static ImmutableField id(String rClass, String name, int value) {
        return new ImmutableField("Lcom/example/" + rClass + ";", name, "I",
                AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue() | AccessFlags.FINAL.getValue(),
                new ImmutableIntEncodedValue(value), null);
    }

    private static ClassDef rClass(String type, ImmutableField... fields) {
        return classDef(type, 0, Arrays.asList(fields), Collections.<Method>emptyList());
    }

    /**
     * Every class is public and extends Object, with no interfaces, source file or annotations.
     */
    private static ClassDef classDef(String type, int flags, List<ImmutableField> fields, List<Method> methods) {
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue() | flags, "Ljava/lang/Object;",
                null, null, null, fields, methods);
    }

    /**
     * Builds a method with no parameters that returns void; null code gives a method with no
     * implementation.
     */
    private static Method method(String type, String name, int flags, MethodImplementationBuilder code) {
        return new ImmutableMethod(type, name, null, "V", flags, null,
                code == null ? null : code.getMethodImplementation());
    }

    /** The method's instructions as text, or null when it has no code. */
    private static List<String> instructions(File dex, String type, String name) throws IOException {
        // Loads at api 15, the same level rewrite passes, and scans every class for the first type
        // and name match.
        for (ClassDef def : DexFileFactory.loadDexFile(dex, 15).getClasses()) {
            for (Method method : def.getMethods()) {
                if (def.getType().equals(type) && method.getName().equals(name)) {
                    MethodImplementation impl = method.getImplementation();
                    if (impl == null) {
                        return null;
                    }
                    List<String> text = new ArrayList<>();
                    for (Instruction inst : impl.getInstructions()) {
                        text.add(render(inst));
                    }
                    return text;
                }
            }
        }
        // Thrown so that a missing method is not mistaken for one without code.
        throw new AssertionError("no method " + type + "->" + name);
    }

    /**
     * Adds parts in a fixed order: opcode, single register, first invoke argument, literal, branch
     * offset, then reference. For example, an invoke-static renders as its opcode, "{v0}" and the
     * method reference. Only register C or the range start is shown, which is enough for the
     * one-argument calls here. Literals are hex without a prefix, as in "const v0 7f0f0000".
     */
    private static String render(Instruction inst) {
        String text = inst.getOpcode().name;
        if (inst instanceof OneRegisterInstruction) {
            text += " v" + ((OneRegisterInstruction) inst).getRegisterA();
        }
        if (inst instanceof FiveRegisterInstruction) {
            text += " {v" + ((FiveRegisterInstruction) inst).getRegisterC() + "}";
        }
        if (inst instanceof RegisterRangeInstruction) {
            text += " {v" + ((RegisterRangeInstruction) inst).getStartRegister() + "}";
        }
        if (inst instanceof NarrowLiteralInstruction) {
            text += " " + Integer.toHexString(((NarrowLiteralInstruction) inst).getNarrowLiteral());
        }
        if (inst instanceof OffsetInstruction) {
            text += " +" + ((OffsetInstruction) inst).getCodeOffset();
        }
        if (inst instanceof ReferenceInstruction) {
            text += " " + ReferenceUtil.getReferenceString(((ReferenceInstruction) inst).getReference());
        }
        return text;
    }
}
