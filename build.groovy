// Run by gmavenplus at `initialize`: Maven resolves AARs but puts none on a class path, and the
// app's R class and resource APK come from Debian's aapt.
//  1. each AAR's classes.jar goes to target/aar-classes and stands for the AAR on every class path;
//  2. its res/ is copied to target/aar-res, adjusted for Debian's aapt and framework-res.apk (API 29);
//  3. aapt builds R for the app and every library package (one set of ids) and target/resources.apk;
//  4. Robolectric finds that APK and the manifest through test_config.properties.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def jars = new File(target, 'aar-classes')
def resRoot = new File(target, 'aar-res')
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.apk')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
jars.mkdirs()
gen.mkdirs()

def packages = new LinkedHashSet()
def resDirs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def name = "${a.groupId}_${a.artifactId}-${a.version}"
    def zip = new ZipFile(a.file)
    def jar = new File(jars, name + '.jar')
    if (!jar.exists()) jar.bytes = zip.getInputStream(zip.getEntry('classes.jar')).bytes
    packages << (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
    def res = new File(resRoot, name + '/res')
    zip.entries().findAll { !it.directory && it.name.startsWith('res/') }.each { e ->
        def out = new File(resRoot, name + '/' + e.name)
        if (out.exists()) return
        out.parentFile.mkdirs()
        if (e.name.endsWith('.xml')) {
            out.setText(zip.getInputStream(e).getText('UTF-8')
                .replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                .replaceAll(/\s*android:lStar="[^"]*"/, '').replaceAll(/<attr name="android:lStar"\s*\/>/, ''), 'UTF-8')
        } else {
            out.bytes = zip.getInputStream(e).bytes
        }
    }
    if (res.exists()) resDirs << res
    zip.close()
    a.file = jar
    a.artifactHandler.addedToClasspath = true
}

def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-S', new File(project.basedir, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path,
         '--extra-packages', packages.findAll { it != 'com.alsarix.client' }.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)

// Robolectric: the resource APK, and the manifest with the activity that Compose's test rule hosts.
def testManifest = new File(target, 'AndroidManifest-test.xml')
testManifest.text = manifest.text.replace('</application>',
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>')
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${testManifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.alsarix.client\n"
