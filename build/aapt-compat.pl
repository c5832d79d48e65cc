#!/usr/bin/perl
# Rewrites (in place) resource XML that only aapt2 or a newer framework accepts, so that aapt 1
# against an older framework-res.apk can link it. Used by build/prepare.sh on copies under target/.
# Usage: aapt-compat.pl FRAMEWORK_ATTRS_FILE FILE.xml...
# Prints "NAME FORMAT" for every android:NAME attr declared in a styleable that the framework lacks;
# such attrs become local attrs named android_NAME (R.styleable.X_android_NAME keeps its name).
use strict;
use warnings;

my $known_file = shift @ARGV;
open(my $kf, '<', $known_file) or die "cannot read $known_file: $!";
my %known = map { chomp; ($_ => 1) } <$kf>;
close $kf;
my %unknown;    # name -> format

for my $file (@ARGV) {
    open(my $in, '<', $file) or die "cannot read $file: $!";
    local $/;
    my $xml = <$in>;
    close $in;
    my $orig = $xml;
    my ($dir) = $file =~ m{([^/]+)/[^/]+$};
    $dir //= '';

    if ($dir =~ /^values/) {
        # aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
        $xml =~ s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
        $xml =~ s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
        # <dimen>30%</dimen> -> fraction item
        $xml =~ s{<dimen(\s+name="[^"]*")\s*>([^<]*%)</dimen>}{<item type="dimen" format="fraction"$1>$2</item>}g;
        # <attr name="android:X" format=".."/>: android attrs are referenced, never (re)declared
        $xml =~ s{<attr(\s[^>]*?)/?>}{fix_attr($1, $&)}ge;
        # style items setting framework attrs this framework does not have
        $xml =~ s{[ \t]*<item\s+name="android:(\w+)"[^>]*>.*?</item>[ \t]*\n?}{$known{$1} ? $& : ''}gse;
        $xml =~ s{[ \t]*<item\s+name="android:(\w+)"[^>]*/>[ \t]*\n?}{$known{$1} ? $& : ''}gse;
    } else {
        # aapt 1 wants ids created before they are referenced
        $xml =~ s{"\@id/}{"\@+id/}g;
        # attributes this framework does not have (e.g. android:lStar, android:dataExtractionRules)
        $xml =~ s{\s+android:(\w+)\s*=\s*"[^"]*"}{$known{$1} ? $& : ''}ge;
    }

    if ($xml ne $orig) {
        open(my $out, '>', $file) or die "cannot write $file: $!";
        print $out $xml;
        close $out;
    }
}
print "$_ $unknown{$_}\n" for sort keys %unknown;

sub fix_attr {
    my ($attrs, $whole) = @_;
    return $whole unless $attrs =~ /\bname="android:(\w+)"/;
    my $name = $1;
    my $selfclose = $whole =~ m{/>$};
    my ($format) = $attrs =~ /\bformat="([^"]*)"/;
    $attrs =~ s/\s+format="[^"]*"//;
    unless ($known{$name}) {
        $unknown{$name} //= $format // 'reference|string|integer|boolean|color|float|dimension|fraction';
        $attrs =~ s/name="android:$name"/name="android_$name"/;
    }
    return '<attr' . $attrs . ($selfclose ? '/>' : '>');
}
