# Sourced by the launchers in bin/: runs a main class over the built classes and their dependencies.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
run_main() {
  if [ ! -f "$ROOT/target/classpath.txt" ]; then
    echo "Not built yet: run 'mvn -B package' in $ROOT" >&2
    exit 1
  fi
  main=$1; shift
  exec java -Dmi.log_dir="${MI_LOG_DIR:-$ROOT/logs}" $JAVA_OPTS \
    -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" "$main" "$@"
}
