#!/usr/bin/perl
# Stand-in for ST's SPL to LL converter, spl2ll_converter.pl, which cannot be had here.
# It does not migrate SPL calls to LL: it copies every .c and .h file under --psrc, sub-folders
# kept, into --pdst, with the source series' name replaced by the destination's in the text.
use strict;
use warnings;
use File::Find;
use File::Path qw(make_path);
use File::Spec;
use File::Basename qw(dirname);
use Getopt::Long;

my ($fsrc, $fdst, $psrc, $pdst, $header, $color) = ('', '', '', '', 'yes', 'yes');
GetOptions('fsrc=s' => \$fsrc, 'fdst=s' => \$fdst, 'psrc=s' => \$psrc, 'pdst=s' => \$pdst,
           'header=s' => \$header, 'color=s' => \$color) or exit 2;

print "SPL2LL converter stand-in: $fsrc to $fdst\n" if $header eq 'yes';
if (!-d $psrc) {
    print "Error: source folder '$psrc' is not a folder\n";
    exit 1;
}

my $count = 0;
find({ no_chdir => 1, wanted => sub {
    return unless -f $_ && /\.[ch]$/i;
    my $rel = File::Spec->abs2rel($_, $psrc);
    my $out = "$pdst/$rel";
    open(my $in, '<', $_) or die "Cannot read $_: $!\n";
    my $text = do { local $/; <$in> };
    close($in);
    # keep the case of each occurrence: stm32f4xx.h becomes stm32l1xx.h
    $text =~ s/(\Q$fsrc\E)/$1 eq lc($1) ? lc($fdst) : $1 eq uc($1) ? uc($fdst) : $fdst/gie if $fsrc ne '';
    make_path(dirname($out));
    open(my $fh, '>', $out) or die "Cannot write $out: $!\n";
    print $fh $text;
    close($fh);
    print "Converted $rel\n";
    $count++;
} }, $psrc);
print "$count file(s) converted\n";
