"""Writes what the compilation of each Java target needs into <name>.compilation_info.json."""

def _paths(ctx, attr):
    return [f.path for t in getattr(ctx.rule.attr, attr, []) for f in t.files.to_list()]

def _info_aspect_impl(target, ctx):
    if JavaInfo not in target:
        return []
    compilation = target[JavaInfo].compilation_info
    javac_options = compilation.javac_options if compilation else []
    if type(javac_options) == "depset":
        javac_options = javac_options.to_list()
    out = ctx.actions.declare_file(ctx.label.name + ".compilation_info.json")
    ctx.actions.write(out, json.encode({
        "srcs": _paths(ctx, "srcs"),
        "resources": _paths(ctx, "resources"),
        "compilation_classpath": [f.path for f in compilation.compilation_classpath.to_list()] if compilation else [],
        "javac_options": javac_options,
        "originating_rule": ctx.label.name,
        "kind": ctx.rule.kind,
        "target": str(ctx.label),
    }))
    return [OutputGroupInfo(jsons = depset([out]))]

info_aspect = aspect(implementation = _info_aspect_impl)
