#!/usr/bin/env python3
"""Writes the C layer of the engine stand-in: one JNI export for every native of
MobileTogetherCoreAPI. Each export boxes its arguments into an Object[] and hands them to
Engine.call(name, args) (stubs/core/java); the result is unboxed to the native's return type."""
import re, sys

src, out = sys.argv[1], sys.argv[2]
text = open(src, encoding='utf-8').read()
text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
text = re.sub(r'//[^\n]*', '', text)
decls = [d for d in text.split(';') if re.search(r'\bnative\b', d)]
JNI = {'void': 'void', 'boolean': 'jboolean', 'char': 'jchar', 'int': 'jint', 'long': 'jlong', 'float': 'jfloat', 'double': 'jdouble'}
BOX = {'boolean': ('java/lang/Boolean', '(Z)Ljava/lang/Boolean;'), 'char': ('java/lang/Character', '(C)Ljava/lang/Character;'), 'int': ('java/lang/Integer', '(I)Ljava/lang/Integer;'),
       'long': ('java/lang/Long', '(J)Ljava/lang/Long;'), 'float': ('java/lang/Float', '(F)Ljava/lang/Float;'),
       'double': ('java/lang/Double', '(D)Ljava/lang/Double;')}
UNBOX = {'boolean': ('java/lang/Boolean', 'booleanValue', '()Z', 'Boolean'), 'int': ('java/lang/Integer', 'intValue', '()I', 'Int'),
         'long': ('java/lang/Long', 'longValue', '()J', 'Long'), 'float': ('java/lang/Float', 'floatValue', '()F', 'Float'),
         'double': ('java/lang/Double', 'doubleValue', '()D', 'Double')}
c = ['#include <jni.h>', '',
     'static jobject call(JNIEnv *env, const char *name, jobjectArray args) {',
     '    jclass engine = (*env)->FindClass(env, "com/jalnolix/mobiletogether/stubs/core/Engine");',
     '    if (engine == NULL) return NULL;',
     '    jmethodID m = (*env)->GetStaticMethodID(env, engine, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");',
     '    return (*env)->CallStaticObjectMethod(env, engine, m, (*env)->NewStringUTF(env, name), args);',
     '}', '',
     'static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v) {',
     '    jclass c = (*env)->FindClass(env, cls);',
     '    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);',
     '}', '']
count = 0
for d in decls:
    m = re.search(r'(static\s+)?native\s+([\w\[\]]+)\s+(\w+)\s*\((.*)\)\s*$', d.strip(), re.S)
    if not m:
        continue
    static, ret, name, params = m.group(1), m.group(2), m.group(3), m.group(4).strip()
    ps = [p.split() for p in params.split(',')] if params else []
    cparams = ''.join(f', {JNI.get(t, "jobject")} a{i}' for i, (t, _) in enumerate(ps))
    cret = JNI.get(ret, 'jobject')
    c.append(f'JNIEXPORT {cret} JNICALL Java_com_jalnolix_mobiletogether_common_MobileTogetherCoreAPI_{name}'
             f'(JNIEnv *env, {"jclass" if static else "jobject"} self{cparams}) {{')
    c.append(f'    jobjectArray args = (*env)->NewObjectArray(env, {len(ps)}, (*env)->FindClass(env, "java/lang/Object"), NULL);')
    for i, (t, _) in enumerate(ps):
        if t in BOX:
            field = {'char': 'c', 'boolean': 'z', 'int': 'i', 'long': 'j', 'float': 'f', 'double': 'd'}[t]
            c.append(f'    {{ jvalue v; v.{field} = a{i}; (*env)->SetObjectArrayElement(env, args, {i}, box(env, "{BOX[t][0]}", "{BOX[t][1]}", v)); }}')
        else:
            c.append(f'    (*env)->SetObjectArrayElement(env, args, {i}, a{i});')
    c.append(f'    jobject r = call(env, "{name}", args);')
    if ret == 'void':
        pass
    elif ret in UNBOX:
        cls, meth, sig, kind = UNBOX[ret]
        c.append(f'    if (r == NULL) return 0;')
        c.append(f'    return (*env)->Call{kind}Method(env, r, (*env)->GetMethodID(env, (*env)->FindClass(env, "{cls}"), "{meth}", "{sig}"));')
    else:
        c.append('    return r;')
    c.append('}')
    count += 1
open(out, 'w').write('\n'.join(c) + '\n')
print(f'{count} natives', file=sys.stderr)
